/*
 * Holds the aging report's query settings: the chosen bill entities, the org, currency, asstact
 * and bill type choices, the shared bill filters, the aging groups, the query date with its basis,
 * the compare date pair and the display flags. The collection members are final and created empty,
 * and their getters return the field itself, so callers fill them by adding to the returned
 * collection, as the example does. The scalar members are set through setters and stay null or
 * false until then.
 */
package kd.fi.arapcommon.report.acctagev2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.report.acctage.AcctageGroup;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 账龄分析报表参数
 */
public class AcctageParam {

    /** 选择的单据实体 */
    private final Set<String> entities = new HashSet<>();

    /** 组织 */
    private final List<Object> orgIds = new ArrayList<>();

    /** 币种 */
    private final List<Object> currencyIds = new ArrayList<>();

    /** 往来单位类型 */
    private String asstactType;

    /** 往来单位 */
    private final List<Object> asstactPks = new ArrayList<>();

    /** 单据类型 */
    private final List<DynamicObject> billTypes = new ArrayList<>();

    /** 单据公共过滤条件 */
    private final List<QFilter> filters = new ArrayList<>();

    /** 账龄分组 */
    private final List<AcctageGroup> groups = new ArrayList<>();

    /** 查询日期 */
    private Date queryDate;

    /** 查询日期依据(bizdate、bookdate) */
    private String queryDateKey;

    /** 比较日期：key为选择的比较日期，value为单据上读取的字段 */
    private Pair<String, String> compareDateField;

    /** 比较日期是否分录字段 */
    private boolean compareDateIsEntryField;

    /** 取数分录 */
    private String entryName;

    /** 按单据显示 */
    private boolean showByBill;

    /** 显示本位币 */
    private boolean showLocalAmt;

    /** 包含未审核 */
    private boolean containsUnaudit;

    /** 业务单据只取金额 */
    private boolean onlyContainsAmount;

    /** 还原历史数据 */
    private boolean recoverHistoryData;

    /**
     * Because this is a set, adding the same entity twice keeps only one entry.
     */
    public Set<String> getEntities() {
        return entities;
    }

    /**
     * The example adds an org in filter only when this list is not empty.
     */
    public List<Object> getOrgIds() {
        return orgIds;
    }

    public List<Object> getCurrencyIds() {
        return currencyIds;
    }

    public String getAsstactType() {
        return asstactType;
    }

    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    public List<Object> getAsstactPks() {
        return asstactPks;
    }

    public List<DynamicObject> getBillTypes() {
        return billTypes;
    }

    /**
     * AbstractSettleRecordAcctage copies these filters as the bill base filters, then adds its own
     * bizdate limit to the copy.
     */
    public List<QFilter> getFilters() {
        return filters;
    }

    /**
     * Order matters: HandleGroupColumns places a row in the first group, in list order, whose
     * range holds the row's age.
     */
    public List<AcctageGroup> getGroups() {
        return groups;
    }

    /**
     * The end of this day is the cutoff for restored bills, and ages are counted in whole days up
     * to this date.
     */
    public Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    public String getQueryDateKey() {
        return queryDateKey;
    }

    public void setQueryDateKey(String queryDateKey) {
        this.queryDateKey = queryDateKey;
    }

    /**
     * The left value is the chosen compare date and the right value is the bill field that is
     * read.
     */
    public Pair<String, String> getCompareDateField() {
        return compareDateField;
    }

    public void setCompareDateField(Pair<String, String> compareDateField) {
        this.compareDateField = compareDateField;
    }

    public boolean isCompareDateIsEntryField() {
        return compareDateIsEntryField;
    }

    public void setCompareDateIsEntryField(boolean compareDateIsEntryField) {
        this.compareDateIsEntryField = compareDateIsEntryField;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public boolean isShowByBill() {
        return showByBill;
    }

    public void setShowByBill(boolean showByBill) {
        this.showByBill = showByBill;
    }

    public boolean isShowLocalAmt() {
        return showLocalAmt;
    }

    public void setShowLocalAmt(boolean showLocalAmt) {
        this.showLocalAmt = showLocalAmt;
    }

    public boolean isContainsUnaudit() {
        return containsUnaudit;
    }

    public void setContainsUnaudit(boolean containsUnaudit) {
        this.containsUnaudit = containsUnaudit;
    }

    public boolean isOnlyContainsAmount() {
        return onlyContainsAmount;
    }

    public void setOnlyContainsAmount(boolean onlyContainsAmount) {
        this.onlyContainsAmount = onlyContainsAmount;
    }

    public boolean isRecoverHistoryData() {
        return recoverHistoryData;
    }

    public void setRecoverHistoryData(boolean recoverHistoryData) {
        this.recoverHistoryData = recoverHistoryData;
    }
}
