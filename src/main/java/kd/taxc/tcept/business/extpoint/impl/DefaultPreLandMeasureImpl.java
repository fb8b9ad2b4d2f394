/*
 * Answers the pre-paid land VAT extension point when no plugin is registered. It returns a new,
 * empty and mutable list on every call.
 */
package kd.taxc.tcept.business.extpoint.impl;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.tcept.business.extpoint.IPreLandMeasureService;

/**
 * Default answer of the pre-paid land VAT measurement extension point.
 */
public class DefaultPreLandMeasureImpl implements IPreLandMeasureService {

    @Override
    public List<String> getSaleStateColumns() {
        // No extra columns: rows are grouped by the tax state alone.
        return new ArrayList<>();
    }
}
