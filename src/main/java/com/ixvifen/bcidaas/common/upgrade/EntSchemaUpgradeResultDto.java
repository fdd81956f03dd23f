/*
 * Result row for a schema upgrade, holding schema, table, script, install time and counts; Lombok
 * supplies accessors, equals, hashCode, toString and both constructors.
 */
package com.ixvifen.bcidaas.common.upgrade;

import com.ixvifen.bcidaas.common.api.object.BaseDto;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * @ClassName EntSchemaUpgradeResultDto
 */
@Data
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class EntSchemaUpgradeResultDto implements BaseDto {

    /**
     * The all-field constructor takes arguments in this declaration order, so reordering fields
     * changes its signature.
     */
    private String schemaId;

    private String schemaName;

    private String tableName;

    private String schemaType;

    private int entNum;

    private String script;

    private Timestamp installedOn;

    private int success;



}
