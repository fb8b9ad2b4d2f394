/*
 * Parsed form of one mapping row. The rule service's loadRuleConfig returns a list of these, and
 * getSaleStateByRuleConfig matches a room against every row.
 */
package kd.taxc.tcept.common.dto;

import java.util.List;
import java.util.Map;

import com.google.common.collect.Range;

/**
 * One mapping row of a rule config: the tax state given to a room whose sale state, self-hold
 * state and attribute ranges match.
 */
public class RulesDto {

    private String taxState;
    /**
     * Attribute ranges. The tests show that a value equal to the minimum misses and a value equal
     * to the maximum matches.
     */
    private Map<String, Range> map;
    private List<Long> salestateIds;
    private String kszc;

    public RulesDto() {
    }

    public String getTaxState() {
        return taxState;
    }

    public void setTaxState(String taxState) {
        this.taxState = taxState;
    }

    public Map<String, Range> getMap() {
        return map;
    }

    public void setMap(Map<String, Range> map) {
        this.map = map;
    }

    public List<Long> getSalestateIds() {
        return salestateIds;
    }

    public void setSalestateIds(List<Long> salestateIds) {
        this.salestateIds = salestateIds;
    }

    public String getKszc() {
        return kszc;
    }

    public void setKszc(String kszc) {
        this.kszc = kszc;
    }
}
