// Stand-in for the host platform, written from this project's calls.
package kd.bos.permission.api;

import java.util.List;

/** The org ids a user may use. */
public class HasPermOrgResult {
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(List<Long> hasPermOrgs) {
        this.hasPermOrgs = hasPermOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
