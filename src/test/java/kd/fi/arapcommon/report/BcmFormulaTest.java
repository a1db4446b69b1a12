/*
 * Tests the formula service against examples/data.json, which is loaded once for the class. The
 * tests cover executeFormula through FormulaExample, the precheck that marks org and asstact
 * combos that no bill holds, the typed getters of BcmFormula, and getFormulaDef for each side. The
 * precheck switch and the batch size are JVM system properties that tests set, and they are
 * cleared after each test.
 */
package kd.fi.arapcommon.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.example.FormulaExample;

class BcmFormulaTest {

	@BeforeAll
	static void loadStore() throws IOException {
		QueryServiceHelper.loadStore(Files.readString(Path.of("examples/data.json")));
	}

	@AfterEach
	void clearConfig() {
		// System properties are shared by the whole JVM, so clearing them stops one test's
		// settings from reaching the next.
		System.clearProperty("bcm_formula_pre_validate");
		System.clearProperty("bcm_formula_batch_size");
	}

	/** Formulas of org, asstact, asstacttype, datascope, item, date. */
	private static String request(String commonOrg, String params) {
		// Each param entry maps a formula id to six values in the order of formulaParamNames; for
		// example, ["O1","C1","bd_customer","ALL","12",""] means org O1, asstact C1, type
		// bd_customer, scope ALL, item 12 and a blank date. The common org and the end date
		// 2026-06-30 go in commParam.
		return "{\"param\": {" + params + "}, \"commParam\": {\"formulaParamNames\": [\"org\", \"asstact\", \"asstacttype\","
				+ " \"datascope\", \"item\", \"date\"], \"org\": \"" + commonOrg + "\", \"endDate\": \"2026-06-30\"}}";
	}

	private static long time(String date) throws Exception {
		// Returns the millis of local midnight, to compare with date results, which come back as
		// numbers.
		return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
	}

	@Test
	@SuppressWarnings("unchecked")
	void executeFormulaReturnsEachResultType() throws Exception {
		// The precheck is switched on so that f3 takes FormulaExample's invalid combo branch and
		// carries that error.
		System.setProperty("bcm_formula_pre_validate", "true");
		String json = new FormulaExample().executeFormula("ar_example", Files.readString(Path.of("examples/formula-request.json")));
		Map<String, Map<String, Object>> results = SerializationUtils.fromJsonString(json, Map.class);
		// The balance result has no type key, org text has type 2, dates have type 3, and errors
		// have type -1 with the message as the value.
		assertEquals("{v=180.00}", results.get("f1").toString());
		assertEquals(Map.of("type", 2, "v", "100"), results.get("f2"));
		assertEquals(Map.of("type", -1, "v", "No bill holds this org and asstact: f3"), results.get("f3"));
		assertEquals(3, results.get("f4").get("type"));
		assertEquals(time("2026-03-15"), ((Number) results.get("f4").get("v")).longValue());
		// f5 has no date of its own, so it gets the end date 2026-06-30 from commParam.
		assertEquals(time("2026-06-30"), ((Number) results.get("f5").get("v")).longValue());
		assertEquals(Map.of("type", -1, "v", "Can't find org by number:O9"), results.get("f6"));
		String trace = (String) results.get("f7").get("v");
		// For f7 the value is a stack trace that starts at BcmFormula.getDate and does not contain
		// the parser's Unparseable message.
		assertTrue(trace.startsWith("kd.fi.arapcommon.report.BcmFormula.getDate("), trace);
		assertFalse(trace.contains("Unparseable"));
	}

	@Test
	void precheckMarksCombosThatNoBillOfTheScopeHolds() {
		String params = "\"fin\": [\"O1\", \"C1\", \"bd_customer\", \"ALL\", \"\", \"\"],"
				+ " \"bus\": [\"O1\", \"C2\", \"bd_customer\", \"ALL\", \"\", \"\"],"
				+ " \"none\": [\"O2\", \"C1\", \"bd_customer\", \"ALL\", \"\", \"\"],"
				+ " \"scoped\": [\"\", \"C2\", \"bd_customer\", \"ar_finarbill\", \"\", \"\"],"
				+ " \"blank\": [\"\", \"\", \"\", \"ALL\", \"\", \"\"],"
				+ " \"sup\": [\"O1\", \"S1\", \"bd_supplier\", \"ALL\", \"\", \"\"]";
		// Without the precheck property, no formula id is marked.
		assertEquals(Set.of(), new BcmFormula("f", request("O1", params), "ar_def.json").getInvalidFormulaIds());
		System.setProperty("bcm_formula_pre_validate", "true");
		System.setProperty("bcm_formula_batch_size", "1");
		// With the AR definition, fin, bus and blank pass, while none, scoped (limited to
		// ar_finarbill) and sup are marked.
		assertEquals(Set.of("none", "scoped", "sup"), new BcmFormula("f", request("O1", params), "ar_def.json").getInvalidFormulaIds());
		// With the AP definition, every customer combo with an org is marked, but the supplier
		// combo is not.
		assertEquals(Set.of("fin", "bus", "none", "scoped"), new BcmFormula("f", request("O1", params), "ap_def.json").getInvalidFormulaIds());
		BcmFormula noOrg = new BcmFormula("f", request("", params), "ar_def.json");
		// When the common org is empty, the blank combo is marked as well, and isInvalidCombo
		// reports it.
		assertEquals(Set.of("none", "scoped", "blank", "sup"), noOrg.getInvalidFormulaIds());
		assertTrue(noOrg.isInvalidCombo("blank"));
	}

	@Test
	void gettersConvertAndFail() {
		BcmFormula formula = new BcmFormula("f", request("O1", "\"a\": [\"O1\", \"C1\", \"bd_customer\", \"ALL\", \"12\", \"\"],"
				+ " \"b\": [\"O1\", \"C9\", \"bd_customer\", \"ALL\", \"\", \"\"]"), "ar_def.json");
		// getInt turns "12" into 12 and a blank value into 0, and getDate returns null for a blank
		// date.
		assertEquals(12, formula.getInt("a", "item"));
		assertEquals(0, formula.getInt("b", "item"));
		assertNull(formula.getDate("b", "date"));
		// The number C1 resolves to id 1 in bd_customer. The unknown number C9 gives an empty list
		// from getBasedataIds but a KDBizException from getBasedataId.
		assertEquals(1L, formula.getBasedataId("a", "asstact", "bd_customer"));
		assertEquals(List.of(1L), formula.getBasedataIds("a", "asstact", "bd_customer"));
		assertEquals(List.of(), formula.getBasedataIds("b", "asstact", "bd_customer"));
		assertEquals("basedata not found.number=C9,entityKey=bd_customer",
				assertThrows(KDBizException.class, () -> formula.getBasedataId("b", "asstact", "bd_customer")).getMessage());
		// existsParam checks the names in formulaParamNames, so date is found and period is not.
		assertTrue(formula.existsParam("date"));
		assertFalse(formula.existsParam("period"));
	}

	@Test
	void getFormulaDefReadsTheFolderOfTheSide() throws IOException {
		assertTrue(new FormulaExample().getFormulaDef().contains("ARBAL"));
		// Each side reads its own catalog, and an empty catalog fails with the message formula
		// config is empty.
		assertTrue(new ApService("ap_catalog.json").getFormulaDef().contains("APBAL"));
		assertEquals("formula config is empty",
				assertThrows(RuntimeException.class, () -> new ApService("ap_empty.json").getFormulaDef()).getMessage());
	}

	/**
	 * AP-side stub with a catalog file chosen per test; its executor is null because only
	 * getFormulaDef is called on it.
	 */
	private static class ApService extends BcmRptFormulaMServiceTemplate {

		private final String catalog;

		ApService(String catalog) {
			this.catalog = catalog;
		}

		@Override
		protected BcmFormulaExecutor getFormulaExecutor(String formulaName) {
			return null;
		}

		@Override
		protected String getFormulaJsonFileName() {
			return "ap_def.json";
		}

		@Override
		protected String getFormulaCatalogJsonFileName() {
			return catalog;
		}
	}
}
