/*
 * Single-method hook, so a method reference such as FormulaExample's execute can serve as one.
 */
package kd.fi.arapcommon.report;

/**
 * 公式执行器：读取{@link BcmFormula}的取数参数，计算后通过putResult写入结果
 */
public interface BcmFormulaExecutor {

	void execute(BcmFormula bcmFormula);
}
