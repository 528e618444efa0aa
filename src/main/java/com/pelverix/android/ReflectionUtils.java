package com.pelverix.android;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

final class ReflectionUtils {

    /**
     * Returns the value of the first declared field whose type is assignable to the given type, or <code>null</code> if there is none.
     * 
     * @param target
     *            the instance owning the fields
     * @param fieldType
     *            the type of the field for which we are searching
     */
    public static Object getFieldByType(final Object target, final Class<?> fieldType) {
        // Only fields declared by the runtime class are searched, not inherited ones.
        Object result = null;
        if (target != null) {
            try {
                final Field[] fields = target.getClass().getDeclaredFields();
                Field targetField = null;
                for (final Field field : fields) {
                    final Class<?> currentType = field.getType();
                    // getDeclaredFields has no guaranteed order, so with several assignable fields
                    // the one picked can differ between runtimes.
                    if (fieldType.isAssignableFrom(currentType)) {
                        targetField = field;
                        targetField.setAccessible(true);
                        break;
                    }
                }

                result = targetField.get(target);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Looks only at fields declared by the runtime class; use getFieldValueFrom for a field
     * declared in a superclass.
     */
    public static Object getFieldValue(final Object instance, final String fieldName) {
        Object inaccessibleField = null;
        if (instance != null) {
            try {
                final Field field = instance.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                inaccessibleField = field.get(instance);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return inaccessibleField;
    }

    /**
     * Get the value of a field declared in the given class from an instance
     * 
     * @param instance
     *            The object to read the field from
     * @param fieldName
     *            The name of the field
     * @param clazz
     *            The class declaring the field
     */
    public static Object getFieldValueFrom(final Object instance, final String fieldName, final Class<?> clazz) {
        Object inaccessibleField = null;
        if (instance != null) {
            try {
                // The field is looked up on clazz, so instance must be a clazz or a subclass of
                // it.
                final Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                inaccessibleField = field.get(instance);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return inaccessibleField;
    }

    /**
     * Invoke a public method on an instance by name, with the given argument types and values.
     * 
     * @param <T>
     *            The type the result is cast to.
     * @param instance
     *            the object on which the method is to be invoked.
     * @param methodName
     *            the name of the method
     * @param paramTypesArray
     *            an array of the expected parameter types of this method, in the same order as the arguments.
     * @param paramValuesArray
     *            list of all the arguments passed to this method, in the same order as the argument types.
     * @return the result of the call to the requested method.
     */
    public static <T> T invokeMethod(final Object instance, final String methodName, final Class<?>[] paramTypesArray,
            final Object[] paramValuesArray) {
        // All checked reflection exceptions come back wrapped in RuntimeException.
        return ReflectionUtils.<T> invokeMethodChecked(instance, methodName, paramTypesArray, paramValuesArray);
    }

    @SuppressWarnings("unchecked")
    private static <T> T invokeMethodChecked(final Object instance, final String methodName, final Class<?>[] paramTypesArray,
            final Object[] paramValuesArray) {
        try {
            final Class<? extends Object> clazz;
            if (instance != null) {
                clazz = instance.getClass();
            } else {
                clazz = Class.forName(null);
            }
            // getMethod finds public methods only, inherited ones included, and the parameter
            // types must match exactly.
            return (T) clazz.getMethod(methodName, paramTypesArray).invoke(instance, paramValuesArray);
        } catch (final NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (final IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (final InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (final ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Gives e.g. "count(private int a.B.count), " per declared field, with a trailing ", "; a null
     * instance throws NullPointerException.
     */
    public static String describeFields(final Object instance) {
        final Field[] fields = instance.getClass().getDeclaredFields();
        final StringBuilder result = new StringBuilder();
        for (final Field field : fields) {
            result.append(field.getName());
            result.append("(" + field.toGenericString() + ")");
            result.append(", ");
        }
        return result.toString();
    }

    /**
     * Builder that invokes a method by name with the collected parameter types and values, on the target or, after
     * {@link #useClass(Class)}, statically.
     */
    public static final class MethodInvoker {

        private final String methodName;
        private final Object target;

        private List<Class<?>> paramTypes;
        private List<Object> paramValues;
        private Class<?> targetClass;
        private boolean staticCall;
        private boolean accessible;

        public MethodInvoker(final Object target, final String methodName) {
            super();
            this.target = target;
            this.methodName = methodName;
            this.paramTypes = new ArrayList<Class<?>>();
            this.paramValues = new ArrayList<Object>();

            // With a null target and no useClass call, targetClass stays null and invoke throws
            // NoSuchMethodException.
            this.targetClass = target != null ? target.getClass() : null;
        }

        /**
         * Mark this as a static call on the given class. The instance passed in the constructor is then ignored.
         * 
         * @param clazz
         *            the class declaring the method
         */
        public final MethodInvoker useClass(final Class<?> clazz) {
            this.staticCall = true;
            this.targetClass = clazz;
            return this;
        }

        /**
         * Invoke the method with the given name and settings.
         */
        public final Object invoke() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

            // Types must match the declared signature exactly: use int.class, not Integer.class,
            // for an int parameter.
            final Class<?>[] types = this.paramTypes.toArray(new Class<?>[this.paramTypes.size()]);
            final Method method = ReflectionUtils.findMethod(this.targetClass, this.methodName, types);
            if (this.accessible) {
                method.setAccessible(true);
            }

            final Object[] values = this.paramValues.toArray();

            if (this.staticCall) {
                // Static calls pass null as the receiver, so the constructor's target is not used.
                return method.invoke(null, values);
            } else {
                return method.invoke(this.target, values);
            }
        }

        /**
         * Parameters are kept in call order; types and values stay paired by position.
         */
        public final <T> MethodInvoker addParam(final Class<T> raw, final T value) {
            this.paramTypes.add(raw);
            this.paramValues.add(value);
            return this;
        }
    }

    /**
     * Looks up a declared method in the class or its superclasses.
     */
    public static Method findMethod(final Class<?> startClass, final String methodName, final Class<?>... parametersTypes) throws NoSuchMethodException {

        // Walks superclasses with getDeclaredMethod, so non-public methods are found too, but
        // interfaces are never searched.
        Class<?> clazz = startClass;
        while (clazz != null) {
            try {
                return clazz.getDeclaredMethod(methodName, parametersTypes);
            } catch (final NoSuchMethodException ex) {
                clazz = clazz.getSuperclass();
            }
        }

        // Reached once the walk passes Object, or at once when the class is null.
        throw new NoSuchMethodException();
    }

    public static void setFieldValue(final Object instance, final String fieldName, final Object fieldValue, final Class<?> clazz) {
        if (instance != null) {
            try {
                // The field is looked up on clazz, so it may be declared in a superclass of the
                // instance.
                final Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(instance, fieldValue);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean classExists(final String className) {
        // Test if a class exists using class.forName
        try {
            // Loading through forName also initializes the class, running its static initializers.
            Class.forName(className);
            return true;
        } catch (final ClassNotFoundException ex) {
            return false;
        }
    }

}
