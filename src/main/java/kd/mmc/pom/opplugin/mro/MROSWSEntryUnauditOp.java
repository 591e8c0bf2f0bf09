package kd.mmc.pom.opplugin.mro;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 反审核操作
 */
public class MROSWSEntryUnauditOp extends AbstractOperationServicePlugIn {

}
