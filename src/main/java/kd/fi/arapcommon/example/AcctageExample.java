/*
 * Example run of the aging report: loads a data file into the store, builds the AcctageParam and
 * the report definition (blocks, columns, key columns, org filter) from a request file, runs
 * AcctageRptHandle through the report runner and prints the shown columns and the rows.
 */
package kd.fi.arapcommon.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.ReportRunner;
import kd.fi.arapcommon.report.acctage.AcctageGroup;
import kd.fi.arapcommon.report.acctagev2.AcctageParam;
import kd.fi.arapcommon.report.acctagev2.AcctageRptHandle;

import org.apache.commons.lang3.tuple.Pair;

public class AcctageExample {

	public static void main(String[] args) throws IOException, ParseException {
		// The store is loaded before run is called, because the report's queries read from this
		// store.
		QueryServiceHelper.loadStore(Files.readString(Path.of(args[0])));
		ReportRunner.Result result = run(Files.readString(Path.of(args[1])));
		// Column groups are printed with their children indented two more spaces, so nested
		// headers show their depth.
		print(result.columns(), "");
		// Field names come from the row meta, so the header line and each row's cells line up in
		// the same order.
		String[] fields = result.rows().getRowMeta().getFieldNames();
		System.out.println(String.join("\t", fields));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		for (Row row : result.rows()) {
			StringJoiner line = new StringJoiner("\t");
			for (int i = 0; i < fields.length; i++) {
				Object value = row.get(i);
				// Dates print as yyyy-MM-dd, and every other value goes through String.valueOf, so
				// a null cell prints as null.
				line.add(value instanceof Date ? format.format(value) : String.valueOf(value));
			}
			System.out.println(line);
		}
	}

	/** Runs the report that the request JSON describes over the loaded store. */
	@SuppressWarnings("unchecked")
	public static ReportRunner.Result run(String requestJson) throws ParseException {
		// The request keys queryDate, compareDate, groups, entities, blocks, keyCols and columns
		// must be present, because a missing one leads to a NullPointerException below.
		Map<String, Object> request = SerializationUtils.fromJsonString(requestJson, Map.class);
		AcctageParam param = new AcctageParam();
		param.setQueryDate(new SimpleDateFormat("yyyy-MM-dd").parse((String) request.get("queryDate")));
		// When the request gives no queryDateKey, bizdate is used as the query date basis.
		param.setQueryDateKey((String) request.getOrDefault("queryDateKey", "bizdate"));
		List<String> compareDate = (List<String>) request.get("compareDate");
		// The first list element becomes the chosen compare date and the last becomes the bill
		// field, so ["duedate"] gives (duedate, duedate); an empty list throws
		// IndexOutOfBoundsException.
		param.setCompareDateField(Pair.of(compareDate.get(0), compareDate.get(compareDate.size() - 1)));
		// Boolean.TRUE.equals makes an absent or non-boolean flag read as false.
		param.setCompareDateIsEntryField(Boolean.TRUE.equals(request.get("compareDateIsEntryField")));
		param.setShowByBill(Boolean.TRUE.equals(request.get("showByBill")));
		param.setShowLocalAmt(Boolean.TRUE.equals(request.get("showLocalAmt")));
		param.setContainsUnaudit(Boolean.TRUE.equals(request.get("containsUnaudit")));
		param.setOnlyContainsAmount(Boolean.TRUE.equals(request.get("onlyContainsAmount")));
		param.setAsstactType((String) request.get("asstactType"));
		// Ids are converted to Long from whatever Number type the JSON parser produced, and an
		// absent list adds nothing.
		param.getAsstactPks().addAll(longs(request.get("asstactPks")));
		param.getOrgIds().addAll(longs(request.get("orgIds")));
		param.getCurrencyIds().addAll(longs(request.get("currencyIds")));
		for (Object billTypeId : longs(request.get("billTypeIds"))) {
			// Each bill type is passed as a DynamicObject that holds only its id.
			param.getBillTypes().add(new DynamicObject(Map.of("id", billTypeId)));
		}
		for (Map<String, Object> group : (List<Map<String, Object>>) request.get("groups")) {
			// The bounds are read as any Number and cut to int, so 30.0 becomes 30.
			param.getGroups().add(new AcctageGroup((String) group.get("key"), (String) group.get("name"),
					((Number) group.get("from")).intValue(), ((Number) group.get("to")).intValue()));
		}
		param.getEntities().addAll((List<String>) request.get("entities"));

		ReportConf conf = new ReportConf();
		((Map<String, Map<String, String>>) request.get("blocks")).forEach((entity, colMap) -> {
			SrcBlockConf block = new SrcBlockConf(entity);
			block.getRepoColFullSrcColMap().putAll(colMap);
			conf.getSrcBlockConf().add(block);
		});
		ReportDataCtx ctx = new ReportDataCtx(conf, (String) request.get("reportEntity"));
		ctx.setParam(AcctageParam.class.getName(), param);
		// An empty orgIds list adds no org filter at all, so every org is read.
		if (!param.getOrgIds().isEmpty()) {
			ctx.setFixedFs(new ArrayList<>(List.of(new QFilter("org", "in", param.getOrgIds()))));
		}
		// The quantity columns are optional; HandleGroupColumns spreads the ones listed here into
		// the aging groups.
		ctx.getShowQtyCols().addAll((List<String>) request.getOrDefault("qtyCols", List.of()));
		// These key columns are the ones SortResults orders the final rows by.
		ctx.getGroupPlan().getKeyCols().addAll((List<String>) request.get("keyCols"));
		List<AbstractReportColumn> columns = new ArrayList<>();
		for (Map<String, String> col : (List<Map<String, String>>) request.get("columns")) {
			ReportColumn column = new ReportColumn();
			column.setFieldKey(col.get("key"));
			column.setCaption(new LocaleString(col.get("caption")));
			// A column without a type is given the field type text.
			column.setFieldType(col.getOrDefault("type", "text"));
			columns.add(column);
		}
		return ReportRunner.run(new AcctageRptHandle(), ctx, columns);
	}

	/**
	 * A null input gives an empty list, and a non-number element throws ClassCastException.
	 */
	private static List<Object> longs(Object numbers) {
		List<Object> ids = new ArrayList<>();
		if (numbers != null) {
			((List<?>) numbers).forEach(number -> ids.add(((Number) number).longValue()));
		}
		return ids;
	}

	private static void print(List<AbstractReportColumn> columns, String indent) {
		for (AbstractReportColumn column : columns) {
			System.out.println(indent + column.getFieldKey() + " " + column.getCaption());
			if (column instanceof ReportColumnGroup) {
				print(((ReportColumnGroup) column).getChildren(), indent + "  ");
			}
		}
	}
}
