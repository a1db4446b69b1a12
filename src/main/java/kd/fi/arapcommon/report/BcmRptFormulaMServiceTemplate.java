/*
 * Base service for report formulas: executeFormula builds a BcmFormula from the request, which
 * also runs its org and asstact precheck, then runs the executor that the subclass picks by
 * formula name and returns the collected results as JSON. getFormulaDef reads the formula
 * definition and catalog JSON resources named by the subclass and returns both in one JSON map.
 * Subclasses supply the executor and the two resource file names.
 */
package kd.fi.arapcommon.report;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.util.StringUtils;

import org.apache.commons.io.IOUtils;

public abstract class BcmRptFormulaMServiceTemplate {

	private Log logger = LogFactory.getLog(BcmRptFormulaMServiceTemplate.class);
	
	
	/**
	 * 程序入口
	 *
	 * @param formulaName 公式名称
	 * @param paramJson   取数参数的json字符串
	 * @return 结果的json,结构Map<String,Map<String,Object>>. 第一层的key是参数中的formulaId，内层map中，必须要有type和v，type的值参考{@link BcmFormula#getResults()}
	 * 
	 */
	public String executeFormula(String formulaName, String paramJson) {
		// The full parameter JSON is written to the info log on every call.
		logger.info("formulaName" + formulaName + ",paramJson=" + paramJson);
		try {
			/*
			 * 假如未来公式逻辑有改动，比如分组方式不一致，也需要该模板类中加一行代码，分配不同的BcmFormulaExecutor即可，
			 * 不需要多个BcmRptFormulaMService
			 */
			BcmFormula bcmFormula = new BcmFormula(formulaName, paramJson, getFormulaJsonFileName());
			// The precheck has already finished here, so the invalid set is complete before the
			// executor runs.
			logger.info("无效的组织+往来户维度无效公式数量：" + bcmFormula.getInvalidFormulaIds().size() + ", 无效的公式为：" + bcmFormula.getInvalidFormulaIds());
			// The subclass maps the name to an executor, which receives the whole formula object
			// and records its outputs on it.
			BcmFormulaExecutor formulaExecutor = getFormulaExecutor(formulaName);
			formulaExecutor.execute(bcmFormula);

			// The outer keys are formula ids and the inner maps hold "type" and "v".
			String result = SerializationUtils.toJsonString(bcmFormula.getResults());

			logger.info(result);
			return result;
		} catch (Exception e) {
			// 如果以异常结束，应该直出异常信息，便于调试
			throw e;
		}
	}

	/**
	 * 根据公式名称获得公式执行器({@link BcmFormulaExecutor})
	 * 
	 * 如果需要开发自定义公式逻辑，在此处获取即可
	 * 
	 */
	protected abstract BcmFormulaExecutor getFormulaExecutor(String formulaName);

	/**
	 * 获取应收和应付自定义报表取数公式定义的json文件名。
	 */
	protected abstract String getFormulaJsonFileName();

	/**
	 * 获取应收和应付自定义报表公式条目定义的json文件名。
	 */
	protected abstract String getFormulaCatalogJsonFileName();

	/**
	 * 查询公式列表和公式条目列表
	 */
	public String getFormulaDef() throws IOException {
		try {
			InputStream formulaDefList = null;
			InputStream formulaCatalogList = null;
			// 获取应收和应付自定义报表取数公式定义的json文件名。
			String formulaJsonFileName = getFormulaJsonFileName();
			// 获取应收和应付自定义报表公式条目定义的json文件名
			String formulaCatalogJsonFileName = getFormulaCatalogJsonFileName();
			Class<?> clazz = this.getClass();
			String formulaDef;
			String formulaCatalog;
			try {
				// Resources are decoded as UTF-8, the encoding of the bundled JSON files.
				Charset charset = StandardCharsets.UTF_8;
				// 所有应收的单据都走应收的实现逻辑，路径为：/resources/arreportformula；剩余的走到应付实现逻辑，路径为：/resources/apreportformula
				String prefixPath = "apreportformula/";
				// Definition files whose name starts with "ar_" are read from arreportformula and
				// all others from apreportformula; the catalog file uses the same folder.
				if (formulaJsonFileName.startsWith("ar_")) {
					prefixPath = "arreportformula/";
				}
				formulaDefList = clazz.getResourceAsStream("/resources/" + prefixPath + formulaJsonFileName);
				formulaDef = IOUtils.toString(formulaDefList, charset);
				formulaCatalogList = clazz.getResourceAsStream("/resources/" + prefixPath + formulaCatalogJsonFileName);
				formulaCatalog = IOUtils.toString(formulaCatalogList, charset);
			} finally {
				// Both streams are closed even if reading fails, and errors on close are ignored.
				if (formulaDefList != null) {
					try {
						formulaDefList.close();
					} catch (Exception ignore) {
					}
				}

				if (formulaCatalogList != null) {
					try {
						formulaCatalogList.close();
					} catch (Exception ignore) {
					}
				}
			}

			Map<String, String> configMap = new HashMap<>();
			// Both contents must be non-empty, otherwise a RuntimeException is thrown and then
			// logged by the outer catch.
			if (StringUtils.isNotEmpty(formulaDef) && StringUtils.isNotEmpty(formulaCatalog)) {
				configMap.put("formula_catalog_list", formulaCatalog);
				configMap.put("formula_def_list", formulaDef);
			} else {
				throw new RuntimeException("formula config is empty");
			}

			return SerializationUtils.toJsonString(configMap);
		} catch (Exception e) {
			// The error is logged here and rethrown unchanged to the caller.
			logger.error(e);
			throw e;
		}
	}

}
