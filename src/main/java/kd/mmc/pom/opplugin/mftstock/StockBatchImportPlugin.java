/*
 * Customizes batch import of production stock bills so imported data can change only a narrow set
 * of values on existing bills. Import runs in override mode, and matching is fixed to the primary
 * key. beforeSave walks every imported bill and rejects any whose billstatus is not A or whose
 * isinitbill is false. For the remaining bills it strips every header field except id and
 * billstatus and removes standqty from all stockentry rows. It also removes materialid and qtytype
 * from existing rows whose sourcetype is not B. A rejected or failing bill is taken out of the
 * list and counted as failed over all its rows.
 */
package kd.mmc.pom.opplugin.mftstock;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @说明: 生产生产库存表引入时处理
 *
 */
public class StockBatchImportPlugin extends BatchImportPlugin {

    private static Log log = LogFactory.getLog(StockBatchImportPlugin.class);

    public String getDefaultImportType() {
        // Import defaults to override mode, with the field from getDefaultKeyFields used to match
        // existing bills.
        return ImportStartData.ImportStartTypeEnum.OVERRIDE.getType();
    }

    @Override
    public List<String> getDefaultLockUIs() {
        //锁定界面
        List<String> defaultLockUIs = super.getDefaultLockUIs();
        // Adds this panel to the UI parts that stay locked during import.
        defaultLockUIs.add("flexpanelap6");
        return defaultLockUIs;
    }

    /**
     * 获取覆盖匹配支持字段
     *
     * @return
     */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        String billFormId = getBillFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        // Only one match option is offered: the primary key field, labelled with the localized
        // text for the internal id.
        items.add(0, new ComboItem(new LocaleString(ResManager.loadKDString("内码", "StockBatchImportPlugin_0", "mmc-pom-opplugin", new Object[0])),
                entityType.getPrimaryKey().getName()));
        return items;
    }

    /**
     * 获取默认覆盖匹配字段
     *
     * @return
     */
    public String getDefaultKeyFields() {
        String billFormId = getBillFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        // This is the same field as the only option in getOverrideFieldsConfig, so the default and
        // the offered choice agree.
        return entityType.getPrimaryKey().getName();
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData bill = iterator.next();
            // Empty bills stay in the list and are passed on unchanged.
            if (bill.isEmpty()) {
                continue;
            }

            try {
                int startIndex = bill.getStartIndex();
                JSONObject data = bill.getData();
                ImportEntityMapping mapping = bill.getEntityMapping();

                // 单据已被剔除时不再继续处理
                boolean removed = false;
                // 只保留可修改字段
                for(Map.Entry<String, ImportEntityMapping.ColInfo> col : mapping.getCols().entrySet()) {
                    String fieldKey = col.getKey();
                    ImportEntityMapping.ColInfo colInfo = col.getValue();
                    String displayName = colInfo.getDisplayName();
                    colInfo.getProperty();
                    Object val = data.get(fieldKey);
                    // Both status checks run before the header stripping at the end of this loop
                    // body, so they read the imported value before it can be removed.
                    if("billstatus".equals(fieldKey)) {
                        // Any value other than A rejects the bill, including a missing value.
                        if(!"A".equals(val)) {
                            // 仅允许引入暂存状态单据
                            logger.log(startIndex, String.format(ResManager.loadKDString("%1$s填写不正确，不允许直接引入非暂存状态的单据，请修改后重新引入。",
                                    "StockBatchImportPlugin_1", "mmc-pom-opplugin", new Object[0]), displayName));
                            // Removing the bill through the iterator drops it from billdatas, so
                            // it is not saved.
                            iterator.remove();
                            logger.fail();
                            // The whole row span of the bill is counted as failed; for example, a
                            // bill on rows 5 to 7 counts 7 - 5 + 1 = 3 rows.
                            logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                            removed = true;
                            // break leaves the column loop, and removed then skips the entry
                            // filtering below.
                            break;
                        }
                    }

                    if("isinitbill".equals(fieldKey)) {
                        // Only an explicit Boolean false rejects the bill; a missing value passes
                        // this check.
                        if(Boolean.FALSE.equals(val)) {
                            // 仅允许引入初始化单据
                            logger.log(startIndex, ResManager.loadKDString("不允许引入非初始化的单据",
                                    "StockBatchImportPlugin_2", "mmc-pom-opplugin", new Object[0]));
                            iterator.remove();
                            logger.fail();
                            logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                            removed = true;
                            break;
                        }
                    }

                    // Every header field except id and billstatus is dropped, so an import cannot
                    // change other header values.
                    if(getUnModifyHeaderFieldKey().contains(fieldKey)) {
                        data.remove(fieldKey);
                        continue;
                    }
                }
                if (removed) {
                    continue;
                }

                ImportEntityMapping stockEntryMapping = mapping.getEntries().get("stockentry");
                JSONArray rows = data.getJSONArray("stockentry");
                // A bill with no stockentry rows needs no further filtering.
                if(rows == null || rows.isEmpty()) {
                    continue;
                }

                Iterator<Object> bills = rows.iterator();
                while (bills.hasNext()) {
                    // 只保留可修改字段
                    JSONObject dataObj = (JSONObject) bills.next();

                    for(Map.Entry<String, ImportEntityMapping.ColInfo> col : stockEntryMapping.getCols().entrySet()) {
                        String fieldKey = col.getKey();
                        // standqty is stripped from every row, whether new or existing.
                        if(getUnModifyCommStockEntryFieldKey().contains(fieldKey)) {
                            dataObj.remove(fieldKey);
                        }
                    }

                    boolean isAddNew = true;
                    // 带主键的行为已有行
                    Object entryId = dataObj.get("id");
                    // A row counts as existing only when its id is present and not empty text.
                    // Otherwise it is treated as new and keeps materialid and qtytype.
                    if(entryId != null && StringUtils.isNotEmpty(entryId.toString())) {
                        isAddNew = false;
                    }

                    // 非新增的，仅自定义行的物料、数量类型可修改
                    if(!isAddNew) {
                        Object sourcetype = dataObj.get("sourcetype");
                        // Rows with sourcetype B keep materialid and qtytype. Other existing rows
                        // have these two values dropped, so the stored values stay.
                        if(!"B".equals(sourcetype)) {
                            for(Map.Entry<String, ImportEntityMapping.ColInfo> col : stockEntryMapping.getCols().entrySet()) {
                                String fieldKey = col.getKey();
                                if(getUnModifyStockEntryFieldKey().contains(fieldKey)) {
                                    dataObj.remove(fieldKey);
                                }
                            }
                        }
                    }

                }
            } catch (Throwable e) {
                // An error while filtering one bill is logged and rejects that bill alone; the
                // loop goes on with the next bill.
                log.error(e);
                // The system parameter decides whether the import log shows the exception itself
                // or a generic message pointing to the server log.
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    // The message is attached to the failing bill's start index.
                    logger.log(bill.getStartIndex(),e);
                } else {
                    logger.log(bill.getStartIndex(),
                            ResManager.loadKDString("数据包校验出现异常，请查看日志分析。",
                                    "StockBatchImportPlugin_3", "mmc-pom-opplugin", new Object[0]));
                }
                // Removal, failure and row count follow the same steps as the rejection paths
                // above.
                iterator.remove();
                logger.fail();
                logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
            }
        }
    }

    /**
     * 引入时，过滤掉除主键和单据状态字段之外表头的其他字段
     *
     * @return
     */
    private List<String> getUnModifyHeaderFieldKey() {
        String billFormId = getBillFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        Set<String> allHeaderFields = entityType.getFields().keySet();

        List<String> fieldKeys = new ArrayList<>(allHeaderFields);
        // id is kept so the bill can be matched by primary key, and billstatus is kept for the
        // check in beforeSave.
        fieldKeys.remove("id");
        fieldKeys.remove("billstatus");
        return fieldKeys;
    }

    /**
     * 引入时，仅允许对自定义行可修改的字段
     *
     * @return
     */
    private List<String> getUnModifyStockEntryFieldKey() {
        List<String> fieldKeys = new ArrayList<String>(16);
        // These two fields are removed only from existing rows whose sourcetype is not B.
        fieldKeys.add("materialid");
        fieldKeys.add("qtytype");
        return fieldKeys;
    }

    /**
     * 引入时，所有行（包括自定义和非自定义）的不允许修改字段
     *
     * @return
     */
    private List<String> getUnModifyCommStockEntryFieldKey() {
        List<String> fieldKeys = new ArrayList<String>(16);
        // This field is removed from every stockentry row.
        fieldKeys.add("standqty");
        return fieldKeys;
    }

}
