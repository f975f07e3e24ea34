/*
 * Declares flavor IDs 0 to 2 and a source-only marker annotation; subclasses report their flavor
 * through getFlavorType.
 */
package com.zaltator.app;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Flavor 配置抽象类
 */
public abstract class FlavorConfigurations {
    @Retention(RetentionPolicy.SOURCE)
    public @interface FlavorType {}
        public static final int FLAVOR_DEFAULT = 0;
        public static final int FLAVOR_OMNI = 1;
        public static final int FLAVOR_MIAODI = 2;
        public abstract int getFlavorType();
}
