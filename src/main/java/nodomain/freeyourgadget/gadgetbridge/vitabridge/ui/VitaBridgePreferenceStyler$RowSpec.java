/*
 * Immutable value pairing a row kind with an optional action verb. Equality, hashing and text are
 * all built from both fields, so two specs compare equal exactly when kind and verb match.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

/**
 * Style decision for one row: its kind and, where given, the verb of its action chip.
 */
public final class VitaBridgePreferenceStyler$RowSpec {

    public final VitaBridgePreferenceStyler$RowKind kind;
    /**
     * Null when the spec is built with the one-argument constructor.
     */
    public final VitaBridgePreferenceStyler$ActionVerb actionVerb;

    public VitaBridgePreferenceStyler$RowSpec(VitaBridgePreferenceStyler$RowKind kind) {
        this(kind, null);
    }

    public VitaBridgePreferenceStyler$RowSpec(VitaBridgePreferenceStyler$RowKind kind,
            VitaBridgePreferenceStyler$ActionVerb actionVerb) {
        this.kind = kind;
        this.actionVerb = actionVerb;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VitaBridgePreferenceStyler$RowSpec)) {
            return false;
        }
        VitaBridgePreferenceStyler$RowSpec other = (VitaBridgePreferenceStyler$RowSpec) o;
        // Both fields are enums, so reference comparison is exact and also matches two null verbs.
        return kind == other.kind && actionVerb == other.actionVerb;
    }

    @Override
    public final int hashCode() {
        // Kind is dereferenced directly, so a spec with a null kind throws here. A null verb
        // contributes 0 to the hash.
        return kind.hashCode() * 31 + (actionVerb == null ? 0 : actionVerb.hashCode());
    }

    @Override
    public final String toString() {
        return "RowSpec(kind=" + kind + ", actionVerb=" + actionVerb + ")";
    }
}
