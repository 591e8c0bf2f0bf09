package kd.mmc.pom.opplugin.mro;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * @Description 维修服务委托单表体-审核后插件
 */
public class MROSWSEntryAuditOp extends AbstractOperationServicePlugIn {
}
