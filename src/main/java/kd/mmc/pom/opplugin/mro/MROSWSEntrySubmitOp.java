package kd.mmc.pom.opplugin.mro;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 补充工作提交操作
 */
public class MROSWSEntrySubmitOp extends AbstractOperationServicePlugIn {

}
