package com.pelrilor.skypriority;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * This permission string uses the com.melvovio.skypriority prefix, not this class's package.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.melvovio.skypriority.permission.C2D_MESSAGE";
    }
}
