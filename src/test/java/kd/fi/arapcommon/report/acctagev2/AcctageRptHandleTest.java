/*
 * Tests the aging report handle against an in-memory store loaded once from the example data. The
 * helpers build a parameter and a context with one source block per chosen entity, and call
 * setupCtx on it before anything else, as the framework does. The unit tests then call
 * modifyBlocks, the fin-bill filter builder or the column hooks and compare their filters and
 * column maps as text. The end-to-end tests run whole example requests through AcctageExample and
 * compare each result row as its values joined by spaces.
 */
package kd.fi.arapcommon.report.acctagev2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.ReportRunner;
import kd.fi.arapcommon.example.AcctageExample;
import kd.fi.arapcommon.helper.SettleBizMetricsHelper;
import kd.fi.arapcommon.report.acctage.AcctageGroup;
import kd.fi.arapcommon.report.acctagev2.impl.FinArBillAcctageImpl;
import kd.fi.arapcommon.report.acctagev2.transform.AddReverseJoin;

class AcctageRptHandleTest {

	@BeforeAll
	static void loadStore() throws Exception {
		// The path is relative, so the tests must run from the folder that holds examples; every
		// later query and metadata lookup reads this store.
		QueryServiceHelper.loadStore(Files.readString(Path.of("examples/data.json")));
	}

	/**
	 * The query date is fixed and both sides of the compare-date pair get the same field. The
	 * entities are added in the order given, and passing none leaves the list empty.
	 */
	private static AcctageParam param(String compareDate, String... entities) throws Exception {
		AcctageParam param = new AcctageParam();
		param.setQueryDate(new SimpleDateFormat("yyyy-MM-dd").parse("2026-06-30"));
		param.setQueryDateKey("bizdate");
		param.setCompareDateField(Pair.of(compareDate, compareDate));
		param.getEntities().addAll(List.of(entities));
		return param;
	}

	/** A context with one block per entity, set up by the handle as the framework does first. */
	private static ReportDataCtx setup(AcctageRptHandle handle, String reportEntity, AcctageParam param) {
		ReportConf conf = new ReportConf();
		// setupCtx drops blocks whose entity was not chosen, so one block per chosen entity keeps
		// them all for the later hooks.
		param.getEntities().forEach(entity -> conf.getSrcBlockConf().add(new SrcBlockConf(entity)));
		ReportDataCtx ctx = new ReportDataCtx(conf, reportEntity);
		// The handle finds the parameter under its class name, so it must be stored before
		// setupCtx runs.
		ctx.setParam(AcctageParam.class.getName(), param);
		handle.setupCtx(ctx);
		return ctx;
	}

	/**
	 * Runs setupCtx and then modifyBlocks on the same context and block list, checks what every
	 * block must carry, and maps each source entity to its data filter text; a repeated entity
	 * would overwrite the earlier one.
	 */
	private static Map<String, String> blockFilters(String reportEntity, AcctageParam param) {
		AcctageRptHandle handle = new AcctageRptHandle();
		ReportDataCtx ctx = setup(handle, reportEntity, param);
		List<SrcBlockConf> blocks = ctx.getReportConf().getSrcBlockConf();
		handle.modifyBlocks(blocks, ctx);
		Map<String, String> filters = new HashMap<>();
		for (SrcBlockConf block : blocks) {
			// modifyBlocks puts the reverse join first among each block's transforms.
			assertTrue(block.getDataTransform().get(0) instanceof AddReverseJoin);
			assertEquals("billstatus", block.getRepoColFullSrcColMap().get("billstatus"));
			// The bill type column is mapped only on the AP financial bill block.
			assertEquals("ap_finapbill".equals(block.getSrcEntity()), block.getRepoColFullSrcColMap().containsKey("billtypeid"));
			filters.put(block.getSrcEntity(), block.getDataFs().toString());
		}
		return filters;
	}

	@Test
	void setupCtxFiltersCurrenciesAndDropsUnchosenBlocks() throws Exception {
		AcctageParam param = param("duedate", "ar_finarbill");
		param.getCurrencyIds().add(1L);
		ReportConf conf = new ReportConf();
		conf.getSrcBlockConf().add(new SrcBlockConf("ar_finarbill"));
		conf.getSrcBlockConf().add(new SrcBlockConf("ar_busbill"));
		param.getGroups().add(new AcctageGroup("A", "0-30", 0, 30));
		ReportDataCtx ctx = new ReportDataCtx(conf, "ar_acctage_rpt");
		ctx.setParam(AcctageParam.class.getName(), param);
		// With shown quantity column qty and one group keyed A, the count sums become qty plus
		// qtyA, one per group for each shown quantity column.
		ctx.getShowQtyCols().add("qty");
		new AcctageRptHandle().setupCtx(ctx);
		assertEquals(Set.of("qty", "qtyA"), ctx.getSumQtyCols4Count());
		assertEquals("[currency in [1]]", ctx.getFixedFs().toString());
		// The fixed filter is the same object as the parameter's first filter, not a copy.
		assertSame(ctx.getFixedFs().get(0), param.getFilters().get(0));
		// ar_busbill was not among the chosen entities, so setupCtx removed its block.
		assertEquals(List.of("ar_finarbill"), conf.getSrcBlockConf().stream().map(SrcBlockConf::getSrcEntity).collect(Collectors.toList()));
	}

	@Test
	void modifyBlocksRestrictsEachBlockToItsRestoredBills() throws Exception {
		Map<String, String> ar = blockFilters("ar_acctage_rpt", param("duedate", "ar_finarbill", "ar_busbill", "cas_recbill", "ar_receivedbill"));
		// Only the financial bill block adds the status and counterparty-type conditions; the
		// other blocks get only their restored ids.
		assertEquals("id in [11, 12, 14] and billstatus = C and asstacttype in [bd_supplier, bd_customer, bos_user]", ar.get("ar_finarbill"));
		assertEquals("id in [21]", ar.get("ar_busbill"));
		assertEquals("id in [31]", ar.get("cas_recbill"));
		// A block with no restored bills still gets an id filter, with an empty list.
		assertEquals("id in []", ar.get("ar_receivedbill"));
		Map<String, String> ap = blockFilters("ap_acctage_rpt", param("duedate", "ap_finapbill", "ap_paidbill"));
		assertEquals("id in [51] and billstatus = C and asstacttype in [bd_supplier, bd_customer, bos_user]", ap.get("ap_finapbill"));
		assertEquals("id in [81]", ap.get("ap_paidbill"));

		AcctageParam byBookDate = param("duedate", "ar_finarbill");
		byBookDate.setQueryDateKey("bookdate");
		// Keying the query date on bookdate instead of bizdate leaves bill 12 out for this data.
		assertTrue(blockFilters("ar_acctage_rpt", byBookDate).get("ar_finarbill").startsWith("id in [11, 14] and"));

		// A bill entity from the other side, or one the handle does not know, fails with a
		// business exception naming the entity.
		assertEquals("ap_finapbill对应的实现类未找到。", assertThrows(KDBizException.class,
				() -> blockFilters("ar_acctage_rpt", param("duedate", "ap_finapbill"))).getMessage());
		assertEquals("ap_otherbill对应的实现类未找到。", assertThrows(KDBizException.class,
				() -> blockFilters("ap_acctage_rpt", param("duedate", "ap_otherbill"))).getMessage());
	}

	@Test
	void finBillFilterFollowsStatusCounterpartyBillTypeAndCurrency() throws Exception {
		AcctageParam param = param("duedate", "ar_finarbill");
		// With unaudited bills included, the status filter becomes B or C instead of only C.
		param.setContainsUnaudit(true);
		param.getOrgIds().add(100L);
		// The counterparty ids apply only once a counterparty type is set; until then the filter
		// lists the three types and ignores the ids.
		param.getAsstactPks().add(1L);
		param.getBillTypes().add(new DynamicObject(Map.of("id", 501L)));
		param.getCurrencyIds().add(1L);
		FinArBillAcctageImpl impl = new FinArBillAcctageImpl(setup(new AcctageRptHandle(), "ar_acctage_rpt", param));
		// The condition order is id, org, status, bill type, counterparty, currency.
		assertEquals("id in [11] and org in [100] and billstatus in [B, C] and billtype in [501]"
				+ " and asstacttype in [bd_supplier, bd_customer, bos_user] and currency in [1]",
				impl.getFinArApBillCommonFilter(Set.of(11L), "billtype").toString());
		param.setAsstactType("bd_customer");
		assertEquals("id in [11] and org in [100] and billstatus in [B, C] and billtype in [501]"
				+ " and asstacttype = bd_customer and asstact in [1] and currency in [1]",
				impl.getFinArApBillCommonFilter(Set.of(11L), "billtype").toString());
	}

	private static Map<String, String> selectCols(AcctageParam param, String entity) throws Exception {
		AcctageRptHandle handle = new AcctageRptHandle();
		// AP entities and cas_paybill get an AP report entity and all others an AR one, so the
		// handle picks the matching side.
		ReportDataCtx ctx = setup(handle, entity.startsWith("ap_") || entity.equals("cas_paybill") ? "ap_rpt" : "ar_rpt", param);
		SrcBlockConf block = new SrcBlockConf(entity);
		// An empty selected-column set is passed; the result is read from the block's
		// report-to-source column map.
		handle.handleBlockDataSelectCols(new HashSet<>(), block, ctx);
		return block.getRepoColFullSrcColMap();
	}

	@Test
	void selectColsFollowTheCompareDateAndTheEntity() throws Exception {
		AcctageParam plan = param("planduedate", "ar_finarbill");
		plan.setShowByBill(true);
		Map<String, String> fin = selectCols(plan, "ar_finarbill");
		// A plan due date shown by bill reads the compare date, balance and entry id from the plan
		// entry of the financial bill.
		assertEquals("planentity.planduedate", fin.get("comparedate"));
		assertEquals("planentity.unplansettleamt", fin.get("balance"));
		assertEquals("planentity.id", fin.get("entryid"));
		// The business bill has no plan entry, so its entry id stays on entry.
		assertEquals("entry.id", selectCols(plan, "ar_busbill").get("entryid"));
		Set<String> repoCols = new HashSet<>();
		AcctageRptHandle handle = new AcctageRptHandle();
		handle.handleBigtableCols(repoCols, setup(handle, "ar_rpt", plan));
		// The big-table columns must be exactly these; an extra or missing column fails the test.
		assertEquals(Set.of("id", "comparedate", "quotation", "exchangerate", "entryid", "entitykey", "bizdate", "planseq",
				"billtype", "billno"), repoCols);

		Map<String, String> entryDate = selectCols(param("e_duedate"), "ar_busbill");
		// An entry-level date on the business bill is read from its entry, with the entry sequence
		// as the plan sequence.
		assertEquals("entry.e_duedate", entryDate.get("comparedate"));
		assertEquals("entry.seq", entryDate.get("planseq"));
		assertEquals("duedate", selectCols(param("duedate"), "ar_finarbill").get("comparedate"));

		AcctageParam amountOnly = param("duedate");
		amountOnly.setOnlyContainsAmount(true);
		Map<String, String> bus = selectCols(amountOnly, "ap_busbill");
		// With amounts only, both balance and price-tax total read the entry amount and the local
		// balance reads the local amount.
		assertEquals(List.of("entry.e_amount", "entry.e_localamt", "entry.e_amount"),
				List.of(bus.get("balance"), bus.get("balanceloc"), bus.get("pricetaxtotal")));

		// For paid and received bills a compare date these bills lack falls back to bizdate, while
		// paydate on a received bill is kept.
		assertEquals("bizdate", selectCols(param("paydate"), "ap_paidbill").get("comparedate"));
		assertEquals("bizdate", selectCols(param("bookdate"), "ar_receivedbill").get("comparedate"));
		assertEquals("paydate", selectCols(param("paydate"), "ar_receivedbill").get("comparedate"));
		// The counterparty comes from the payee on cash payment bills and from the payer on cash
		// receipt bills.
		assertEquals(List.of("itempayee", "entry.id"), List.of(selectCols(param("duedate"), "cas_paybill").get("asstact"),
				selectCols(param("duedate"), "cas_paybill").get("entryid")));
		assertEquals("itempayer", selectCols(param("duedate"), "cas_recbill").get("asstact"));
	}

	/** Runs an example request with some of its keys replaced; each row as its values joined by spaces. */
	@SuppressWarnings("unchecked")
	private static List<String> run(String request, List<AbstractReportColumn> columns, Object... replaced) throws Exception {
		// Top-level keys of the example request are replaced before it is serialized again, so
		// values must be JSON-writable.
		Map<String, Object> json = SerializationUtils.fromJsonString(Files.readString(Path.of("examples", request)), Map.class);
		// Arguments come in key, value pairs; an odd count throws at replaced[i + 1].
		for (int i = 0; i < replaced.length; i += 2) {
			json.put((String) replaced[i], replaced[i + 1]);
		}
		ReportRunner.Result result = AcctageExample.run(SerializationUtils.toJsonString(json));
		// The columns go into the caller's list, so it can read captions and children afterwards.
		columns.addAll(result.columns());
		List<String> rows = new ArrayList<>();
		// The result rows can be read only once, in order.
		for (Row row : result.rows()) {
			List<String> values = new ArrayList<>();
			for (int i = 0; i < result.rows().getRowMeta().getFieldNames().length; i++) {
				Object value = row.get(i);
				// Dates print as yyyy-MM-dd and a null prints as null.
				values.add(value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : String.valueOf(value));
			}
			rows.add(String.join(" ", values));
		}
		return rows;
	}

	@Test
	void arReportGivesBucketsAsOfTheQueryDateAndWritesTheMetric() throws Exception {
		List<String> messages = new ArrayList<>();
		Logger logger = Logger.getLogger(SettleBizMetricsHelper.class.getName());
		// Collects every message logged under the metrics helper's logger during the run.
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		logger.addHandler(handler);
		List<AbstractReportColumn> columns = new ArrayList<>();
		List<String> rows = run("aging-ar.json", columns);
		// Removing the handler keeps later tests' messages out of this list.
		logger.removeHandler(handler);
		// Each total is the sum of its buckets: Acme 25.00 + 100.00 + 0 + 0 = 125.00, Beta 0 + 0 +
		// 0 + 25.00 = 25.00.
		assertEquals(List.of("100 Acme null null 125.00 25.00 100.00 0 0", "100 Beta null null 25.00 0 0 0 25.00"), rows);
		assertEquals("90天以上金额", columns.get(columns.size() - 1).getCaption().toString());
		assertEquals(1, messages.size());
		// The cost is matched as any number of digits, since it depends on run time.
		assertTrue(messages.get(0).matches("metrics key=fi_arap_acctage_report, app=ar, costMs=\\d+, orgCount=1"), messages.get(0));
	}

	@Test
	void apReportByBillSplitsOriginalAndLocalAmounts() throws Exception {
		List<AbstractReportColumn> columns = new ArrayList<>();
		// Each local amount is seven times its original one here: 300.00 gives 2100.00 and -50.00
		// gives -350.00; the paid bill's amounts are negative.
		assertEquals(List.of("100 Supply Co AP-51 2026-04-01 300.00 0 0 300.00 0 2100.00 0 0 2100.00 0",
				"100 Supply Co PAID-81 2026-06-05 -50.00 -50.00 0 0 0 -350.00 -350.00 0 0 0"),
				run("aging-ap.json", columns));
		assertEquals("业务日期", columns.get(3).getCaption().toString());
		// The local amounts form one group: a total plus one column for each of the four buckets.
		List<AbstractReportColumn> local = ((ReportColumnGroup) columns.get(5)).getChildren();
		assertEquals(List.of("balanceloc", "balancelocA", "balancelocB", "balancelocC", "balancelocD"),
				local.stream().map(AbstractReportColumn::getFieldKey).collect(Collectors.toList()));
		assertEquals("本位币", columns.get(5).getCaption().toString());
	}

	@Test
	void byBillShowsEachBillAndPlanRow() throws Exception {
		List<AbstractReportColumn> columns = new ArrayList<>();
		// A bill with several plan rows gives one row each, so AR-11 shows 30.00 twice in
		// different buckets, and bills with nothing left still show zero rows.
		List<String> rows = run("aging-ar.json", columns, "showByBill", true, "compareDate", List.of("planduedate", "planduedate"));
		assertEquals("计划行计划到期日", columns.get(3).getCaption().toString());
		// sorted by the key columns: the cash bill follows the financial bills of its customer
		assertEquals(List.of("100 Acme AR-11 2026-05-10 30.00 0 30.00 0 0", "100 Acme AR-11 2026-06-10 30.00 30.00 0 0 0",
				"100 Acme AR-12 null 0 0 0 0 0", "100 Acme REC-31 null -5.00 0 0 0 0", "100 Beta ARB-21 null 0 0 0 0 0"), rows);
	}
}
