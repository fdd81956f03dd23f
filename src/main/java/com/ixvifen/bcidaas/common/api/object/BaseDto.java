package com.ixvifen.bcidaas.common.api.object;

/**
 * Marks a data transfer object.
 */
public interface BaseDto {
}
