/*
 * Outcome of reconciling one plan detail: business and ledger amounts agree or not.
 */
package kd.fi.frm.common.enums;

public enum ReconcilationResultEnum {
    Pass,
    fail
}
