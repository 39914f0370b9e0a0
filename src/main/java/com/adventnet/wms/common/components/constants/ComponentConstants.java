package com.adventnet.wms.common.components.constants;

/**
 * Module and error codes under which the components record their failures in the "moduleerror"
 * and "modulefailure" stats.
 */
public class ComponentConstants {

    public enum StatsDB {
        STATRECORD_MALFORMED(1),
        STATRECORD_NOT_INITIALIZED(2);

        /**
         * Both StatsDB errors share one module code, and errorCode tells them apart.
         */
        private static final int MODULE_CODE = 1;

        private final int errorCode;

        StatsDB(int errorCode) {
            this.errorCode = errorCode;
        }

        public static int getModuleCode() {
            return MODULE_CODE;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }
}
