/*
 * Adds the maintenance-order fields that an operation using this plug-in needs loaded, so that
 * later steps of the same operation can read them from the data entities.
 */
package kd.mmc.pom.opplugin.mro;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 维修工单表单操作字段配置
 */
public class MROOrderPrepareFields extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Keys with the treeentryentity prefix name columns of the tree entry rows; bare keys such
		// as transactiontype name header fields.
		super.onPreparePropertys(e);
		//处理 获取运行时属性的时候进行字段处理
		e.getFieldKeys().add("treeentryentity.productmodel");
		// The customer column is loaded alongside the other tree entry columns listed here.
		e.getFieldKeys().add("treeentryentity.customer");
		// 项目
		e.getFieldKeys().add("treeentryentity.project");
		//工序
		e.getFieldKeys().add("treeentryentity.bdproject");
		// 项目任务
		e.getFieldKeys().add("treeentryentity.multprojecttask");
		// 技术Wbs
		e.getFieldKeys().add("treeentryentity.wbs");
		// 工作卡
		e.getFieldKeys().add("treeentryentity.workcard");
		// 工时单位字段
		e.getFieldKeys().add("treeentryentity.workhourunit");
		// 计划工时字段
		e.getFieldKeys().add("treeentryentity.planhours");
		// 实际工时字段
		e.getFieldKeys().add("treeentryentity.actualhours");

		// 工单领料状态
		e.getFieldKeys().add("treeentryentity.resourcestatus");


		//单据类型
		e.getFieldKeys().add("transactiontype");
		//实体
		e.getFieldKeys().add("entitytype");
		//上游单据实体
		e.getFieldKeys().add("srcbillentity");

		// 首页
		e.getFieldKeys().add("treeentryentity.pageseq");
		// 类型
		e.getFieldKeys().add("treeentryentity.producttype");
		// 工单项目中设备清单
		e.getFieldKeys().add("treeentryentity.materielmtc");
		// mra分类
		e.getFieldKeys().add("treeentryentity.mratype");
		// 上级订单
		e.getFieldKeys().add("treeentryentity.pid");
		// 计价费用中心
		e.getFieldKeys().add("treeentryentity.ecostcenter");
		// 生产部门
		e.getFieldKeys().add("treeentryentity.producedept");
		// ATA系统
		e.getFieldKeys().add("treeentryentity.atatype");
		// ATA章节
		e.getFieldKeys().add("treeentryentity.ata");
		// 新版维修工单类型
		e.getFieldKeys().add("mroordertypeid");
	}

}
