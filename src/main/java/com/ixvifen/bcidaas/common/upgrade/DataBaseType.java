/*
 * Maps each database kind to its migration script directory path, which callers read through the
 * Lombok-generated getDescriptor.
 */
package com.ixvifen.bcidaas.common.upgrade;

import lombok.Getter;

/**
 * 升级策略枚举 描述db文档路径
 */

public enum DataBaseType {

    ECS("db/migration/ecs"),
    EDS_2E("db/migration/eds2e"),
    EDS_2C("db/migration/eds2c"),
    //pcs库
    PCS("db/migration/pcs");

    @Getter
    private String descriptor;

    DataBaseType(String descriptor) {
        this.descriptor = descriptor;
    }

}
