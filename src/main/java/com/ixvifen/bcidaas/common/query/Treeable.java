/*
 * Tree query parameters with Lombok-generated accessors, constructor and toString; Swagger
 * positions order the three fields in the API docs.
 */
package com.ixvifen.bcidaas.common.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 树型信息
 */
@ApiModel(value = "Treeable", description = "树型信息")
@Getter
@Setter
@ToString
@NoArgsConstructor
public class Treeable {
    @ApiModelProperty(position = 1, value = "父节点ID")
    private String parentId;
    @ApiModelProperty(position = 2, value = "最大层级")
    private int maxLevel;
    @ApiModelProperty(position = 3, value = "包含父节点自已")
    private boolean includingParentSelf = false;

}
