/*
 * Shows the context's summary values as a read-only Name/Value Swing table. It takes the map once
 * and sorts its field numbers, so rows run in ascending field order. Each cell looks its field
 * number up in the developer options for the label, unit label and precision.
 */
package com.garmin.monkeybrains.fitgraphs.ui;

import com.garmin.monkeybrains.fitgraphs.Context;
import com.garmin.monkeybrains.fitgraphs.options.DataFieldDefinitionEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Display a map of data field name-to-value
 * 
 */
public class SummaryTableModel implements TableModel {

	private final Context mContext;
	private Integer mLap;
	private final HashMap<Integer, Object> mData;
	private final List<Integer> mKeys;
	private final String mLanguage;
	
	public SummaryTableModel(Context context, String language) {
		mContext = context;
		mLanguage = language;
		
		mData = mContext.getSummaryModel().getData();
		mKeys = new ArrayList<Integer>(mData.keySet());
		Collections.sort(mKeys);
	}

	public int getRowCount() {
		return mData.size();
	}

	public int getColumnCount() {
		return 2; // Name and Value
	}

	public String getColumnName(int columnIndex) {
		String[] names = { "Name", "Value"};
		return names[columnIndex];
	}

	public Class<?> getColumnClass(int columnIndex) {
		@SuppressWarnings("unchecked")
		Class<String>[] clazzes =  new Class[] { String.class, String.class };
		return clazzes[columnIndex];
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		try {
			// The key lookup is inside the try, so a row index outside the key list also yields
			// #VALUE? rather than throwing.
			final Integer key = mKeys.get(rowIndex);
			final DataFieldDefinitionEntry definition = mContext.getDeveloperOptions().getEntry(key);
			final int precision = definition.getPrecision();

			switch (columnIndex) {
			case 0: {
				return definition.getLabelTranslation(mLanguage);
			}
			default: {
				// Formats as value, space, unit: 1500 at precision 0 with unit m gives 1500 m. A
				// null definition or null value ends in #VALUE? below.
				return UiUtil.format(mData.get(key), precision) + " " + definition.getUnitLabelTranslation(mLanguage);
			}
			}
		} catch (Exception e) {
			return "#VALUE?";
		}
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// No-op
	}

	public void addTableModelListener(TableModelListener l) {
		// No-op
	}

	public void removeTableModelListener(TableModelListener l) {
		// No-op
	}
}
