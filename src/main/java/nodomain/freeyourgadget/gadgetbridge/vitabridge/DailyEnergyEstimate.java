/*
 * Immutable breakdown of one day's energy: total, resting, neat, workout and total active kcal as
 * ints, a per-day BMR together with the BmrMethod used, and a float array named hourlyActive.
 * Nothing here enforces that the parts add up to totalKcal or that the array has any particular
 * length. hashCode and toString read the array's contents through the Arrays helpers.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

import java.util.Arrays;

public final class DailyEnergyEstimate {
    public final BmrMethod bmrMethod;
    public final int bmrPerDayKcal;
    /**
     * The array is stored by reference and never copied, so writes to the caller's array after
     * construction change this object's hashCode and printed form.
     */
    public final float[] hourlyActive;
    public final int neatKcal;
    public final int restingKcal;
    public final int totalActiveKcal;
    public final int totalKcal;
    public final int workoutKcal;

    /**
     * Eight positional parameters, six of them ints in the order total, resting, neat, workout,
     * totalActive, bmrPerDay; swapping two of them compiles without warning.
     */
    public DailyEnergyEstimate(int totalKcal, int restingKcal, int neatKcal, int workoutKcal, int totalActiveKcal, int bmrPerDayKcal, BmrMethod bmrMethod, float[] hourlyActive) {
        this.totalKcal = totalKcal;
        this.restingKcal = restingKcal;
        this.neatKcal = neatKcal;
        this.workoutKcal = workoutKcal;
        this.totalActiveKcal = totalActiveKcal;
        this.bmrPerDayKcal = bmrPerDayKcal;
        this.bmrMethod = bmrMethod;
        this.hourlyActive = hourlyActive;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DailyEnergyEstimate)) {
            return false;
        }
        DailyEnergyEstimate dailyEnergyEstimate = (DailyEnergyEstimate) obj;
        return this.totalKcal == dailyEnergyEstimate.totalKcal && this.restingKcal == dailyEnergyEstimate.restingKcal && this.neatKcal == dailyEnergyEstimate.neatKcal && this.workoutKcal == dailyEnergyEstimate.workoutKcal && this.totalActiveKcal == dailyEnergyEstimate.totalActiveKcal && this.bmrPerDayKcal == dailyEnergyEstimate.bmrPerDayKcal && this.bmrMethod == dailyEnergyEstimate.bmrMethod && Arrays.equals(this.hourlyActive, dailyEnergyEstimate.hourlyActive);
    }

    @Override
    public final int hashCode() {
        // Arrays.hashCode folds the float elements, so arrays holding the same values hash alike;
        // it returns 0 for a null array.
        return Arrays.hashCode(this.hourlyActive) + ((this.bmrMethod.hashCode() + ((Integer.hashCode(this.bmrPerDayKcal) + ((Integer.hashCode(this.totalActiveKcal) + ((Integer.hashCode(this.workoutKcal) + ((Integer.hashCode(this.neatKcal) + ((Integer.hashCode(this.restingKcal) + (Integer.hashCode(this.totalKcal) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Arrays.toString renders the floats as [a, b, ...], or as null for a null array, before
        // the builder starts.
        String strArrays = Arrays.toString(this.hourlyActive);
        StringBuilder sb = new StringBuilder("DailyEnergyEstimate(totalKcal=");
        sb.append(this.totalKcal);
        sb.append(", restingKcal=");
        sb.append(this.restingKcal);
        sb.append(", neatKcal=");
        sb.append(this.neatKcal);
        sb.append(", workoutKcal=");
        sb.append(this.workoutKcal);
        sb.append(", totalActiveKcal=");
        sb.append(this.totalActiveKcal);
        sb.append(", bmrPerDayKcal=");
        sb.append(this.bmrPerDayKcal);
        sb.append(", bmrMethod=");
        sb.append(this.bmrMethod);
        sb.append(", hourlyActive=");
        sb.append(strArrays);
        sb.append(")");
        return sb.toString();
    }
}
