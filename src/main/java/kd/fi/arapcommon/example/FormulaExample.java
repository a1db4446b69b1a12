/*
 * Example caller of the formula service: a subclass of BcmRptFormulaMServiceTemplate whose
 * executor answers, per formula, the "item" parameter: "org" gives the org id as text, "enddate"
 * the formula's "date" or else the month's last day, "balance" the unsettled amount of the org and
 * asstact on the financial AR bills, and a formula that the precheck marked gives an error.
 * main loads a data file into the store and prints executeFormula for a request file and
 * getFormulaDef.
 */
package kd.fi.arapcommon.example;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.report.BcmFormula;
import kd.fi.arapcommon.report.BcmFormulaExecutor;
import kd.fi.arapcommon.report.BcmRptFormulaMServiceTemplate;

public class FormulaExample extends BcmRptFormulaMServiceTemplate {

	public static void main(String[] args) throws IOException {
		QueryServiceHelper.loadStore(Files.readString(Path.of(args[0])));
		FormulaExample service = new FormulaExample();
		System.out.println(service.executeFormula("ar_example", Files.readString(Path.of(args[1]))));
		System.out.println(service.getFormulaDef());
	}

	@Override
	protected BcmFormulaExecutor getFormulaExecutor(String formulaName) {
		return this::execute;
	}

	private void execute(BcmFormula formula) {
		for (String formulaId : formula.formulaIdSet()) {
			try {
				if (formula.isInvalidCombo(formulaId)) {
					throw new KDBizException("No bill holds this org and asstact: " + formulaId);
				}
				String item = formula.getString(formulaId, "item");
				if ("org".equals(item)) {
					formula.putResult(formulaId, String.valueOf(formula.getOrgId(formulaId)));
				} else if ("enddate".equals(item)) {
					boolean hasDate = formula.existsParam("date") && StringUtils.isNotBlank(formula.getString(formulaId, "date"));
					formula.putResult(formulaId, hasDate ? formula.getDate(formulaId, "date") : formula.getLastDayOfMonth());
				} else {
					long asstactId = formula.getBasedataId(formulaId, "asstact", formula.getString(formulaId, "asstacttype"));
					QFilter filter = new QFilter("org", "=", formula.getOrgId(formulaId)).and("asstact", "=", asstactId);
					BigDecimal balance = BigDecimal.ZERO;
					for (DynamicObject bill : QueryServiceHelper.query("ar_finarbill", "unsettleamount", new QFilter[] { filter })) {
						balance = balance.add(new BigDecimal(String.valueOf(bill.get("unsettleamount"))));
					}
					formula.putResult(formulaId, balance);
				}
			} catch (Exception e) {
				formula.putResult(formulaId, e);
			}
		}
	}

	@Override
	protected String getFormulaJsonFileName() {
		return "ar_formula_def.json";
	}

	@Override
	protected String getFormulaCatalogJsonFileName() {
		return "ar_formula_catalog.json";
	}
}
