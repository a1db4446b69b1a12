/* Stands in for the platform's report column factory. */
package kd.bos.metadata.entity.report;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ReportColumn;

public class ReportColumnFactory {

	/** An amount column; the currency field only sets the display precision, which is not kept here. */
	public static ReportColumn createAmountColumn(LocaleString caption, String fieldKey, String currencyField) {
		ReportColumn column = new ReportColumn();
		column.setCaption(caption);
		column.setFieldKey(fieldKey);
		column.setFieldType("amount");
		return column;
	}
}
