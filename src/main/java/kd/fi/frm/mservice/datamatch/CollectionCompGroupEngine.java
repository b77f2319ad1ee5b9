/*
 * Pairs rows from two data sets and feeds each pairing to a handler, either row by row or grouped
 * by an integer group index. The chained setters configure the engine, then start runs. Rows whose
 * group field is null go to the handler alone first, left side then right side. Grouped rows from
 * both sides are then read in ascending index order and handed over one group at a time.
 */
package kd.fi.frm.mservice.datamatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.fi.frm.mservice.algo.DistinctConcatAggFunction;

/**
 * 比较引擎<br/>
 * 1.按分组字段是否为空拆分左右数据集，分组字段为空的数据单独处理<br/>
 * 2.按分组序号扫描左右数据集，做分组处理<br/>
 */
public class CollectionCompGroupEngine {

	private DataSet leftDataSet;
	private DataSet rightDataSet;
	private String compareField;
	/**
	 * Highest group index scanned by start. It must be set before start because it is unboxed in
	 * the loop, and groups above it never reach the handler.
	 */
	private Integer maxGroupIndex;
	private IGroupDataHandler handler;

	private CollectionCompGroupEngine() {
	}

	public static CollectionCompGroupEngine getRowService() {
		return new CollectionCompGroupEngine();
	}

	public CollectionCompGroupEngine data(DataSet leftMainData, DataSet rightMainData) {
		this.leftDataSet = leftMainData;
		this.rightDataSet = rightMainData;
		return this;
	}

	public CollectionCompGroupEngine compareField(String fieldKey) {
		this.compareField = fieldKey;
		return this;
	}

	public CollectionCompGroupEngine maxGroupIndex(Integer maxGroupIndex) {
		this.maxGroupIndex = maxGroupIndex;
		return this;
	}

	public CollectionCompGroupEngine groupDataHandler(IGroupDataHandler handler) {
		this.handler = handler;
		return this;
	}

	public void start() {
		// 左右数据集都是空，不作处理
		if (leftDataSet == null && rightDataSet == null) {
			return;
		}
		// 左集合如果为null，则右集合作为新增集合进行处理即可
		if (leftDataSet == null) {
			for (Row row : rightDataSet) {
				boolean next = handler.handle(Collections.emptyList(), Collections.singletonList(row));
				if (!next) {
					return;
				}
			}
			return;
		}
		// 右集合如果为null，则左集合逐行单独处理
		if (rightDataSet == null) {
			for (Row row : leftDataSet) {
				boolean next = handler.handle(Collections.singletonList(row), Collections.emptyList());
				if (!next) {
					return;
				}
			}
			return;
		}
		// 左侧按分组字段是否为空拆分
		DataSet[] leftSplitDataSet = leftDataSet.splitByFilter(new String[] { compareField + " is null" }, true);
		// 处理不匹配的数据,左右对比，左侧差异
		DataSet onlyLeftDs = leftSplitDataSet[0];
		for (Row row : onlyLeftDs) {
			boolean next = handler.handle(Collections.singletonList(row), Collections.emptyList());
			if (!next) {
				return;
			}
		}
		// 右侧按分组字段是否为空拆分
		DataSet[] rightSplitDataSet = rightDataSet.splitByFilter(new String[] { compareField + " is null" }, true);
		// 处理不匹配的数据,左右对比，右侧差异
		DataSet onlyRightDs = rightSplitDataSet[0];
		for (Row row : onlyRightDs) {
			boolean next = handler.handle(Collections.emptyList(), Collections.singletonList(row));
			if (!next) {
				return;
			}
		}
		// 已出现在左侧的groupField
		Set<Integer> billIdx = new HashSet<>(0);
		// Iterates a copy so the split set is still available for the orderBy below.
		DataSet billCopy = leftSplitDataSet[1].copy();
		for (Row row : billCopy) {
			billIdx.add(row.getInteger(compareField));
		}
		// 已出现在右侧的groupField
		Set<Integer> vchIdx = new HashSet<>(0);
		DataSet vchCopy = rightSplitDataSet[1].copy();
		for (Row row : vchCopy) {
			vchIdx.add(row.getInteger(compareField));
		}

		// 按分组字段升序排列，右侧先按凭证汇总科目及借贷金额
		DataSet leftOrdered = leftSplitDataSet[1].orderBy(new String[] { compareField + " asc" });
		// Collapses each voucher's rows within a group into one row, joining distinct account
		// values and summing debit and credit.
		DataSet rightOrdered = rightSplitDataSet[1]
				.groupBy(new String[] { "id", "rptvchid", "rptvchno", compareField })
				.agg(new DistinctConcatAggFunction("distinctGroupConcat", DataType.StringType), "account", "account")
				.sum("debit").sum("credit").finish().orderBy(new String[] { compareField + " asc" });
		Iterator<Row> billDsIt = leftOrdered.iterator();
		Iterator<Row> vchDsIt = rightOrdered.iterator();
		List<Row> billDs = new ArrayList<>(10);
		List<Row> vchDs = new ArrayList<>(10);
		// 上一轮读到的下一分组的首行及其分组序号
		Row tmpbill = null;
		int tmpbillindex = 0;
		Row tmpvch = null;
		int tmpvchindex = 0;
		for (int i = 1; i <= maxGroupIndex; i++) {
			if (billIdx.contains(i)) {
				if (tmpbillindex == i) {
					billDs.add(tmpbill);
				}
				if (tmpbillindex <= i) {
					while (billDsIt.hasNext()) {
						Row next = billDsIt.next();
						int gi = next.getInteger(compareField);
						if (gi != i) {
							tmpbill = next;
							tmpbillindex = gi;
							break;
						}
						billDs.add(next);
					}
				}
			}
			if (vchIdx.contains(i)) {
				if (tmpvchindex == i) {
					vchDs.add(tmpvch);
				}
				if (tmpvchindex <= i) {
					while (vchDsIt.hasNext()) {
						Row next = vchDsIt.next();
						int vi = next.getInteger(compareField);
						if (vi != i) {
							tmpvch = next;
							tmpvchindex = vi;
							break;
						}
						vchDs.add(next);
					}
				}
			}
			// The lists are cleared right after handle returns, so a handler must copy them to
			// keep the rows. The return value is not checked in this loop.
			if (billDs.size() > 0 || vchDs.size() > 0) {
				handler.handle(billDs, vchDs);
				billDs.clear();
				vchDs.clear();
			}
		}
	}
}
