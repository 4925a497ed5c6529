/*
 * Three outcome types for importing one workout: Imported carries the record just stored,
 * Duplicate carries the record that already existed, and Invalid carries a text reason. Each type
 * compares, hashes and prints by its one field alone, so two results of the same type with equal
 * payloads are equal. Callers tell the outcomes apart with instanceof checks.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest;

public interface ImportResult {
    final class Imported implements ImportResult {
        public final ImportedWorkoutRecord record;

        public Imported(ImportedWorkoutRecord record) {
            this.record = record;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The type check comes before the field check, so an Imported and a Duplicate that
            // wrap the same record are never equal.
            if (!(o instanceof Imported)) return false;
            Imported that = (Imported) o;
            return this.record.equals(that.record);
        }

        @Override
        public int hashCode() {
            // This uses the wrapped record's own hash, which keeps it consistent with equals.
            return this.record.hashCode();
        }

        @Override
        public String toString() {
            return "Imported(record=" + this.record + ")";
        }
    }

    final class Duplicate implements ImportResult {
        public final ImportedWorkoutRecord existing;

        public Duplicate(ImportedWorkoutRecord existing) {
            this.existing = existing;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Duplicate)) return false;
            Duplicate that = (Duplicate) o;
            return this.existing.equals(that.existing);
        }

        @Override
        public int hashCode() {
            return this.existing.hashCode();
        }

        @Override
        public String toString() {
            return "Duplicate(existing=" + this.existing + ")";
        }
    }

    final class Invalid implements ImportResult {
        public final String reason;

        public Invalid(String reason) {
            this.reason = reason;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Invalid)) return false;
            Invalid that = (Invalid) o;
            // Reasons are matched as exact strings, so the comparison is case-sensitive.
            return this.reason.equals(that.reason);
        }

        @Override
        public int hashCode() {
            return this.reason.hashCode();
        }

        @Override
        public String toString() {
            return "Invalid(reason=" + this.reason + ")";
        }
    }
}
