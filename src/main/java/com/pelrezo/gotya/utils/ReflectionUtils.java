/*
 * Reflection helpers that pick a public constructor or static method by the runtime types of the
 * arguments, and render fields, methods and classes as declaration-like text. Lookup goes through
 * one type check that needs an equal argument count and each argument to be an instance of the
 * matching parameter type.
 */
package com.pelrezo.gotya.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectionUtils {

    public static Object newInstance(Class<?> clazz, Object... args)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Takes the first matching public constructor; NoSuchMethodException is thrown when none
        // fits.
        return findConstructor(clazz, args).newInstance(args);
    }

    public static Object invokeStatic(Class<?> clazz, Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The method name plays no part: the first public method, inherited ones included, whose
        // parameter types accept the arguments is invoked with a null receiver.
        return findMethod(clazz, args).invoke(null, args);
    }

    private static Constructor<?> findConstructor(Class<?> clazz, Object... args) throws NoSuchMethodException {
        for (Constructor<?> constructor : clazz.getConstructors()) {
            if (matchesParameterTypes(constructor.getParameterTypes(), args)) {
                return constructor;
            }
        }
        throw new NoSuchMethodException();
    }

    private static Method findMethod(Class<?> clazz, Object... args) throws NoSuchMethodException {
        for (Method method : clazz.getMethods()) {
            if (matchesParameterTypes(method.getParameterTypes(), args)) {
                return method;
            }
        }
        throw new NoSuchMethodException();
    }

    private static boolean matchesParameterTypes(Class<?>[] paramTypes, Object... givenParams) {
        if (paramTypes.length != givenParams.length) return false;
        for (int i = 0; i < paramTypes.length; i++) {
            Class<?> paramType = paramTypes[i];
            Object givenParam = givenParams[i];
            // isInstance is false for null and for primitive parameter types, so null arguments
            // and primitive parameters never match; e.g. a String argument fits an Object or
            // CharSequence parameter.
            if (!paramType.isInstance(givenParam)) {
                return false;
            }
        }
        return true;
    }

    private static String describeField(Field field) {
        StringBuilder sb = new StringBuilder();
        sb.append(Modifier.toString(field.getModifiers()));
        sb.append(" ");
        sb.append(field.getType());
        sb.append(" ");
        sb.append(field.getName());
        return sb.toString();
    }

    public static String describeMethod(Method method) {
        // Params
        StringBuilder sbParams = new StringBuilder();
        sbParams.append("(");
        Class<?>[] paramTypes = method.getParameterTypes();
        // Joins parameter type names with commas, giving text such as "public static int max(int,
        // int)".
        for (int i = 0; i < paramTypes.length; i++) {
            sbParams.append(paramTypes[i].getName());
            if (i < paramTypes.length - 1) sbParams.append(", ");
        }
        sbParams.append(")");


        StringBuilder sb = new StringBuilder();
        sb.append(Modifier.toString(method.getModifiers()));
        sb.append(" ");
        sb.append(method.getReturnType().getName());
        sb.append(" ");
        sb.append(method.getName());
        sb.append(sbParams);
        return sb.toString();
    }

    public static String describeClass(Class<?> clazz) {

        StringBuilder sb = new StringBuilder();
        sb.append(Modifier.toString(clazz.getModifiers()));
        sb.append(" class ");
        sb.append(clazz.getName());
        sb.append(" {\n");
        // Fields
        for (Field field : clazz.getDeclaredFields()) {
            sb.append(describeField(field)).append('\n');
        }
        sb.append('\n');
        // Methods
        for (Method method : clazz.getDeclaredMethods()) {
            sb.append(describeMethod(method)).append('\n');
        }
        sb.append('\n');
        sb.append("}");
        return sb.toString();
    }

}
