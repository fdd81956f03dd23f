package com.ixvifen.bcidaas.common.upgrade;

import lombok.Data;

/**
 * One migration script of a database, as listed in DatabaseInfoDto.scripts.
 */
@Data
public class MigrationInfoDto {
}
