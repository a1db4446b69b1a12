/* Stands in for the platform's report column: a typed field, maybe a hyperlink. */
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

	private String fieldType;

	private boolean hyperlink;

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public void setHyperlink(boolean hyperlink) {
		this.hyperlink = hyperlink;
	}
}
