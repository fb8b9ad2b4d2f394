// Stand-in for the host platform, written from this project's calls.
package kd.bos.entity.plugin.args;

/** Passed to the operation plug-ins; the project reads nothing from it. */
public class BeforeOperationArgs {
}
