package kd.mmc.pom.opplugin.botp;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;

/**
 * 运维生产订单转电子制令单插件
 */
public class MROOrderToElecControlConvertPlugin extends AbstractConvertPlugIn {
}
