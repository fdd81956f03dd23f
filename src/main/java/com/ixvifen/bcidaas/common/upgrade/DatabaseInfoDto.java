/*
 * Lombok data holder pairing version and baseline strings with a migration script list, plus a
 * separately stored script count and success flag.
 */
package com.ixvifen.bcidaas.common.upgrade;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Data
public class DatabaseInfoDto {
    private String version;

    private String baseline;

    private List<MigrationInfoDto> scripts;

    private int scriptSize;

    private boolean success;


}
