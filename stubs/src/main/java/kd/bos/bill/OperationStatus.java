// Stand-in for the host platform, written from this project's calls.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
