public class Meter {
    public boolean locked = false;
    public int streak = 0;
    public int strength;
    public int stage;
    public int rate;
    public int percent;
    public int extra = 0;
    public int ceiling;
    public int factor;
    public int divisor;
    public int base;
    public int combo = 0;
    public int penalty = 0;
    public int offset = 0;
    public int lastInput = 0;
    public static final int[] stageWeights = new int[]{3, 3, 3, 3, 1};
    public static final int[] stageThresholds = new int[]{30, 70, 500, 500, 200};

    /**
     * For example, 2 springs and 3 wards give ceiling 8000 and factor 110.
     */
    public Meter(int springCount, int wardCount, int divisor, int base) {
        this.ceiling = 7000 + springCount * 500;
        this.factor = 80 + wardCount * 10;
        this.divisor = divisor;
        this.base = base;
        this.reset();
    }

    public Meter() {
    }

    public void setLevel(int level) {
        this.ceiling = 7000 + LockMenu.springCounts[level] * 500 + this.extra * 700;
        this.factor = 80 + LockMenu.wardCounts[level] * 10 + this.streak * 6;
        // penalty must stay below 25, or divisor reaches 0 and computeRate divides by zero.
        this.divisor = 1000 - this.penalty * 40;
        this.base = LockMenu.pinCounts[level] + this.offset;
        this.reset();
    }

    public void reset() {
        this.rate = 0;
        this.strength = 4000;
        this.stage = 0;
    }

    public int computeRate() {
        // Dividing before multiplying by factor truncates. For example, strength 4000, stage 0,
        // divisor 1000 and factor 80 give 9000*3/5000 = 5, then 5*80*20 = 8000, and 8000 >> 8 =
        // 31.
        this.rate = (5000 + this.strength) * stageWeights[this.stage] / (5 * this.divisor) * this.factor;
        this.rate *= 20;
        // The rate is still stored when locked, but the method returns 0.
        return !this.locked ? this.rate >> 8 : 0;
    }

    public void update(int amount, int input) {
        this.rate = amount;
        // The raw amount is stored before this cap of 1000 per remaining stage.
        if (amount > 1000 * (4 - this.stage)) {
            amount = 1000 * (4 - this.stage);
        }

        this.strength += amount;
        if (this.stage == 4) {
            this.strength = this.ceiling;
        } else {
            if (this.strength > this.ceiling) {
                this.strength = this.ceiling;
            }

            // Rising a stage needs strength at the ceiling and restarts at half. Falling needs
            // locked and input under the previous threshold. stage never passes 4.
            if (input > stageThresholds[this.stage] && this.strength == this.ceiling) {
                ++this.stage;
                this.strength = this.ceiling / 2;
            } else if (this.stage > 0 && input < stageThresholds[this.stage - 1] && this.locked) {
                --this.stage;
                this.strength = this.ceiling - 500;
            }

            // For example, strength 4000 and ceiling 8000 give 15*110/31 = 53. A full meter reads
            // 110.
            this.percent = (this.strength >> 8) * 110 / (this.ceiling >> 8);
        }

    }
}
