/*
 * Parses one formula request into per-formula parameter lists and shared common parameters, and
 * collects one result map per formula for JSON output. The constructor maps each parameter name to
 * its position in every formula's list. It then runs a precheck that queries bill data and marks
 * formulas whose org plus asstact combination never occurs. An executor reads parameters through
 * the getters and records outcomes through putResult, and the caller serializes getResults. The
 * invalid-formula set is filled only during construction, so it is final by the time any executor
 * sees the object.
 */
package kd.fi.arapcommon.report;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.CollectionUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 辅助核算统计财务报表取数公式的模板类. 与{@link BcmRptFormulaMServiceTemplate}一起使用。
 * 
 **/
public class BcmFormula {

	/** 公式名称 */
	private String formulaName;

	/** 取数参数的json字符串 */
	private String paramJson;

	/** 公式参数实际值. 第一层key是公式主键，第二层的list中每个元素对应取数参数，下标是fieldIndexMap的value */
	private Map<String, List<Object>> paramListMap;

	/** 公共参数 */
	private Map<String, Object> commonParam = new HashMap<>(10);

	/** 取数参数名称和下标对应关系.比如paramListMap.get(101).get(fieldIndexMap.get("org").intValue()) 可以取到组织 */
	private Map<String, Integer> fieldIndexMap = new HashMap<>(20);

	/**
	 * 返回结果，为了适配json反序列化，使用map，不能使用办个对象；需要包含type元素; 第一层key是公式主键，第二层的是type和v 
	 * 
	 * type=2 文字类型
	 * type=3 日期类型
	 * type=-1 错误类型
	 */
	private Map<String, Map<String, Object>> results = new HashMap<>();
	
	/**
	 * 无效的组织和往来户组织和往来户---核算类型不匹配的公式主键
	 */
	private final Set<String> invalidFormulaIds = new HashSet<>(32);
	/**
	 * StdConfig flag for the precheck; when it is not true, the constructor skips the precheck and
	 * invalidFormulaIds stays empty.
	 */
	private final static String BCM_FORMULA_PRE_VALIDATE_KEY = "bcm_formula_pre_validate";
	private static final Log logger = LogFactory.getLog(BcmFormula.class);
	
	/**
	 * The paramJson must contain a "param" map and a "commParam" map that holds a
	 * "formulaParamNames" list, otherwise the casts or lookups below fail with an exception.
	 */
	public BcmFormula(String formulaName, String paramJson, String formulaJsonFileName) {
		this.formulaName = formulaName;
		this.paramJson = paramJson;
		@SuppressWarnings("unchecked")
		Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(paramJson, Map.class);
		paramListMap = (Map<String, List<Object>>) paramMap.get("param");
		commonParam = (Map<String, Object>) paramMap.get("commParam");

		@SuppressWarnings("unchecked")
		List<String> formulaParamNames = (List<String>) commonParam.get("formulaParamNames");
		// A name's position in formulaParamNames becomes its index in every formula's value list,
		// so names ["org","asstact"] give org→0 and asstact→1.
		for (int i = 0; i < formulaParamNames.size(); i++) {
			fieldIndexMap.put(formulaParamNames.get(i), i);
		}	
		// This runs last because the precheck reads parameters through getString, which needs
		// fieldIndexMap filled.
		precheckOrgAndAsstactCombo(formulaJsonFileName);
	}

	/**
	 * 检查是否含有某项参数
	 */
	@SdkDeprecated
	public boolean existsParam(String paramKey) {
		return fieldIndexMap.containsKey(paramKey);
	}

	/**
	 * 获取组织
	 */
	@SdkDeprecated
	public long getOrgId(String formulaId) {
		// The formula's own org number wins, and a blank one falls back to the common "org"
		// parameter.
		String orgNumber = getString(paramListMap.get(formulaId), fieldIndexMap.get("org"));
		if (StringUtils.isBlank(orgNumber)) {
			orgNumber = (String) commonParam.get("org");
		}
		// Resolves the org number to its id with one query, and throws a business exception if no
		// org has that number.
		DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] { new QFilter("number", "=", orgNumber) });
		if (org == null) {
			throw new KDBizException("Can't find org by number:" + orgNumber);
		}
		return org.getLong("id");
	}

	/** 设置文字的返回结果* */
	public void putResult(String formulaId, String text) {
		HashMap<String, Object> resultMap = new HashMap<>();
		// Type 2 marks a text result.
		resultMap.put("type", 2);
		resultMap.put("v", text);
		this.results.put(formulaId, resultMap);
	}

	/**
	 * 设置从服务器端抛出的异常信息.
	 * 
	 * @param formulaId 公式主键
	 * @param e         KDBizException则直出异常，其它显示堆栈信息
	 */
	@SdkDeprecated
	public void putResult(String formulaId, Exception e) {
		HashMap<String, Object> resultMap = new HashMap<>();
		// Type -1 marks an error; a business exception passes its message through, and any other
		// exception is rendered only as its stack frames joined by newlines, without the message.
		resultMap.put("type", -1);
		if (e instanceof KDBizException) {
			resultMap.put("v", e.getMessage());
		} else {
			StringBuilder sb = new StringBuilder();
			for (StackTraceElement element : e.getStackTrace()) {
				sb.append(element).append('\n');
			}
			resultMap.put("v", sb.toString());
		}
		results.put(formulaId, resultMap);
	}

	/** 设置日期的返回结果* */
	public void putResult(String formulaId, Date date) {
		HashMap<String, Object> resultMap = new HashMap<>();
		resultMap.put("type", 3);
		resultMap.put("v", date);
		results.put(formulaId, resultMap);
	}

	/**
	 * 设置数字返回结果
	 */
	public void putResult(String formulaId, BigDecimal result) {
		HashMap<String, Object> resultMap = new HashMap<>();
		// Numeric results carry only "v" and no "type" entry.
		resultMap.put("v", result);
		results.put(formulaId, resultMap);
	}

	public Map<String, Map<String, Object>> getResults() {
		return results;
	}

	/**
	 * 获取取数参数的公式主键集合
	 */
	@SdkDeprecated
	public Set<String> formulaIdSet() {
		return paramListMap.keySet();
	}

	/**
	 * 
	 * @param formulaId 公式行标识
	 * @param paramKey  参数名，在取数参数json中定义。
	 */
	public Integer getInt(String formulaId, String paramKey) {
		// A Long is converted through its decimal text, a blank string yields 0 and other strings
		// are parsed, so "12" gives 12; a Long outside int range or non-numeric text throws
		// NumberFormatException.
		Object param = paramListMap.get(formulaId).get(fieldIndexMap.get(paramKey));
		if (param instanceof Long) {
			param = Integer.parseInt(String.valueOf(param));
		} else if (param instanceof String) {
			if (StringUtils.isBlank((String) param)) {
				return 0;
			}
			param = Integer.valueOf((String) param);
		}
		return (Integer) param;
	}

	/**
	 * 
	 * @param formulaId 公式行标识
	 * @param paramKey  参数名，在取数参数json中定义。
	 */
	@SdkDeprecated
	public Date getDate(String formulaId, String paramKey) {
		Object param = paramListMap.get(formulaId).get(fieldIndexMap.get(paramKey));
		if (param instanceof Date) {
			return (Date) param;
		} else if (param instanceof String) {
			// 空字符串返回null
			if (StringUtils.isBlank((String) param)) {
				return null;
			}
			// Strings are parsed in yyyy-MM-dd form, and a parse failure is rethrown as an
			// unchecked exception.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				return simpleDateFormat.parse((String) param);
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		}
		// Any value that is neither a Date nor a String, including null, ends here.
		throw new RuntimeException("Unknow type for date value." + param);
	}

	/**
	 * 
	 * @param formulaId 公式行标识
	 * @param paramKey  参数名，在取数参数json中定义。
	 */
	@SdkDeprecated
	public long getBasedataId(String formulaId, String paramKey, String entityKey) {
		String number = getString(paramListMap.get(formulaId), fieldIndexMap.get(paramKey));
		// Looks up one record of entityKey by number, and throws if none matches.
		DynamicObject basedata = QueryServiceHelper.queryOne(entityKey, "id", new QFilter[] { new QFilter("number", "=", number) });
		if (basedata == null) {
			throw new KDBizException("basedata not found.number=" + number + ",entityKey=" + entityKey);
		}
		return basedata.getLong("id");
	}

	/**
	 * 
	 * @param formulaId 公式行标识
	 * @param paramKey  参数名，在取数参数json中定义。
	 */
	@SdkDeprecated
	public List<Object> getBasedataIds(String formulaId, String paramKey, String entityKey) {
		String number = getString(paramListMap.get(formulaId), fieldIndexMap.get(paramKey));
		// Returns the ids of every record with that number, or an empty list when none match.
		DynamicObjectCollection basedatas = QueryServiceHelper.query(entityKey, "id", new QFilter[] { new QFilter("number", "=", number) });
		List<Object> ids = new ArrayList<Object>(basedatas.size());
		for (DynamicObject basedata : basedatas) {
			ids.add(basedata.get("id"));
		}
		return ids;
	}

	/**
	 * 
	 * @param formulaId 公式行标识
	 * @param paramKey  参数名，在取数参数json中定义。
	 */
	@SdkDeprecated
	public String getString(String formulaId, String paramKey) {
		return getString(paramListMap.get(formulaId), fieldIndexMap.get(paramKey));
	}

	/**
	 * 
	 * @param values 参数内容
	 * @param index  参数对应的下标
	 */
	private String getString(List<Object> values, int index) {
		// The value is cast directly, so a non-string parameter throws ClassCastException.
		return (String) values.get(index);
	}

	/**
	 * 获取所选月份的最后一天
	 */
	@SdkDeprecated
	public Date getLastDayOfMonth() {
		// Returns the common "endDate" parsed as yyyy-MM-dd with no adjustment, or null when it is
		// absent.
		String endDate = (String) commonParam.get("endDate");
		if (endDate == null) {
			return null;
		}
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			return simpleDateFormat.parse(endDate);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	public String getFormulaName() {
		return formulaName;
	}

	public void setFormulaName(String formulaName) {
		this.formulaName = formulaName;
	}

	public String getParamJson() {
		return paramJson;
	}

	public void setParamJson(String paramJson) {
		this.paramJson = paramJson;
	}

	/** 是否是无效的组织+往来户组合 */
	public boolean isInvalidCombo(String formulaId) {
		// True only for formulas the constructor's precheck marked.
		return invalidFormulaIds.contains(formulaId);
	}
	
	/** 获取无效的组织组合公式 */
	public Set<String> getInvalidFormulaIds() {
		return invalidFormulaIds;
	}

	/**
	 * 预检查组织+往来户维度组合是否有效
	 */
	private void precheckOrgAndAsstactCombo(String formulaJsonFileName) {
		// An empty request or a disabled config leaves every formula unmarked.
		if (paramListMap == null || paramListMap.isEmpty()
				|| !StdConfig.getBooleanValue(BCM_FORMULA_PRE_VALIDATE_KEY)) {
			return;
		}
		// 按数据域和往来户类型分组
		Map<List<String>, Set<String>> groupOrgNumbers = new HashMap<>();
		Map<List<String>, Set<String>> groupAsstactNumbers = new HashMap<>();
		// 存储公式主键、分组、组织、往年户的映射关系，用于校验
		Map<String, List<String>> formulaGroupMap = new HashMap<>(paramListMap.size());
		Map<String, String> formulaOrgNumberMap = new HashMap<>(paramListMap.size());
		Map<String, String> formulaAsstactNumberMap = new HashMap<>(paramListMap.size());
		for (String formulaId : paramListMap.keySet()) {
			String orgNumber = getString(formulaId, "org");
			if (StringUtils.isBlank(orgNumber)) {
				orgNumber = (String) commonParam.get("org");
			}
			// With no org on the formula or in the common params, the formula is marked invalid
			// without any query.
			if (StringUtils.isBlank(orgNumber)) {
				// 标记无效并跳过
				invalidFormulaIds.add(formulaId);
				continue;
			}
			String asstactNumber = getString(formulaId, "asstact");
			String curAsstactType = getString(formulaId, "asstacttype");
			// Only formulas with both an asstact and an asstacttype are checked; the others are
			// neither queried nor marked.
			if (!StringUtils.isBlank(asstactNumber) && !StringUtils.isBlank(curAsstactType)) {
				List<String> groupKey = Arrays.asList(getString(formulaId, "datascope"), curAsstactType);
				formulaGroupMap.put(formulaId, groupKey);
				formulaOrgNumberMap.put(formulaId, orgNumber);
				formulaAsstactNumberMap.put(formulaId, asstactNumber);
				// 按数据域和往来户类型分组
				groupOrgNumbers.computeIfAbsent(groupKey, k -> new HashSet<>()).add(orgNumber);
				groupAsstactNumbers.computeIfAbsent(groupKey, k -> new HashSet<>()).add(asstactNumber);
			}
		}
		// No candidate formulas means no queries are issued.
		if (formulaGroupMap.isEmpty()) {
			// 没有需要校验的公式
			return;
		}
		int batchSize = getBatchSize();
		// 按数据域查询校验信息
		Map<List<String>, Set<String>> groupValidCombos = new HashMap<>(groupOrgNumbers.size());
		for (Map.Entry<List<String>, Set<String>> groupEntry : groupOrgNumbers.entrySet()) {
			String dataScope = groupEntry.getKey().get(0);
			// 确定要查询的单据实体
			String[] entities = "ALL".equals(dataScope) ? getAllEntities(formulaJsonFileName) : new String[] { dataScope };
			Set<String> orgNumbers = groupEntry.getValue();
			Set<String> asstactNumbers = groupAsstactNumbers.get(groupEntry.getKey());
			// 分批查询并合并结果
			Set<String> validCombos = new HashSet<>();
			// The number of queries is entities × org batches × asstact batches; for example 2
			// entities, 2500 orgs and 800 asstacts with batch size 1000 give 2 × 3 × 1 = 6
			// queries.
			List<List<String>> orgNumberBatches = CollectionUtils.partition(new ArrayList<>(orgNumbers), batchSize);
			List<List<String>> asstactNumberBatches = CollectionUtils.partition(new ArrayList<>(asstactNumbers), batchSize);
			// One filter object is shared by every query in this group.
			QFilter asstactTypeFilter = new QFilter("asstacttype", "=", groupEntry.getKey().get(1));
			// 遍历所有实体、组织批次和往来户批次的组合
			for (String entity : entities) {
				for (List<String> orgBatch : orgNumberBatches) {
					for (List<String> asstactBatch : asstactNumberBatches) {
						collectValidCombos(entity, orgBatch, asstactBatch, asstactTypeFilter, validCombos);
					}
				}
			}
			// Combos found across all entities and batches of a datascope and asstact type are merged
			// into one set.
			groupValidCombos.put(groupEntry.getKey(), validCombos);
		}
		// 为每个公式主键校验当前的组织+往来户组合是否额有效
		for (Map.Entry<String, List<String>> entry : formulaGroupMap.entrySet()) {
			String formulaId = entry.getKey();
			String orgNumber = formulaOrgNumberMap.get(formulaId);
			String asstactNumber = formulaAsstactNumberMap.get(formulaId);
			// 校验当前公式是否有效
			Set<String> validCombos = groupValidCombos.get(entry.getValue());
			// The key format org_asstact must match the one built in collectValidCombos, for
			// example "O1" and "C9" give "O1_C9"; a pair found in no bill marks the formula
			// invalid.
			if (!validCombos.contains(orgNumber + '_' + asstactNumber)) {
				invalidFormulaIds.add(formulaId); // 标记无效
			}
		}
	}

	/** 获取批量处理的分批大小，未配置或配置无效时为1000 */
	private int getBatchSize() {
		// Blank, non-numeric, zero or negative values fall back to 1000, and the text is trimmed
		// first, so " 500 " gives 500.
		String batchSizeConfig = StdConfig.get("bcm_formula_batch_size");
		if (StringUtils.isNotBlank(batchSizeConfig)) {
			try {
				int size = Integer.parseInt(batchSizeConfig.trim());
				return size <= 0 ? 1000 : size;
			} catch (NumberFormatException e) {
				return 1000;
			}
		}
		return 1000;
	}

	/** 批量查询获取有效的组织+往来户组合 */
	private void collectValidCombos(String entity, List<String> orgBatch, List<String> asstactBatch, QFilter asstactTypeFilter, Set<String> validCombos) {
		// 查询条件：组织、往来户、往来户类型
		List<QFilter> filters = new ArrayList<>();
		// Each query is limited to one batch of org numbers and one batch of asstact numbers,
		// which keeps the IN lists no longer than the batch size.
		filters.add(new QFilter("org.number", "in", orgBatch));
		filters.add(new QFilter("asstact.number", "in", asstactBatch));
		filters.add(asstactTypeFilter);
		
		long startTime = System.currentTimeMillis();
		// Only the two numbers are selected, under aliases that the row reads below rely on.
		DataSet rows = QueryServiceHelper.queryDataSet("precheckOrgAndAsstactCombo", entity, "org.number orgnumber,asstact.number asstactnumber", filters.toArray(new QFilter[0]), null);
		long endTime = System.currentTimeMillis();
		logger.info("查询" + entity + "单据组合耗时：" + (endTime - startTime) + "ms");
		// 收集有效的组织+往来户组合
		while (rows.hasNext()) {
			Row row = rows.next();
			String rowOrgNumber = row.getString("orgnumber");
			String rowAsstactNumber = row.getString("asstactnumber");
			// Rows missing either number add nothing, so they cannot make a combo valid.
			if (!StringUtils.isBlank(rowOrgNumber) && !StringUtils.isBlank(rowAsstactNumber)) {
				validCombos.add(rowOrgNumber + '_' + rowAsstactNumber);
			}
		}
		// The DataSet is closed only after iteration completes.
		rows.close();
	}

	/**
	 * 获取数据域为ALL时要查询的单据实体
	 */
	private String[] getAllEntities(String formulaJsonFileName) {
		// An "ar_" prefix selects the AR bill entities; a null name or any other prefix selects
		// the AP ones.
		return formulaJsonFileName != null && formulaJsonFileName.startsWith("ar_")
				? new String[] {"ar_finarbill", "ar_busbill"}
				: new String[] {"ap_finapbill", "ap_busbill"};
	}
}
