/*
 * The kinds of z9 record whose unid is packed into a station id by SyncId.
 */
package z9.open.niagara.identity;

/** The record kind a sync id stands for. */
public enum SyncType {
    CRED_HOLDER
}
