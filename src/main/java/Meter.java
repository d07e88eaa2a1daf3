public class Meter {
    public boolean braking = false;
    public int engine = 0;
    public int rpm;
    public int gear;
    public int force;
    public int revPercent;
    public int turbo = 0;
    public int maxRpm;
    public int power;
    public int weight;
    public int grip;
    public int steering = 0;
    public int chassis = 0;
    public int tyres = 0;
    public int colour = 0;
    public static final int[] gearRatios = new int[]{3, 3, 3, 3, 1};
    public static final int[] shiftSpeeds = new int[]{30, 70, 500, 500, 200};

    /**
     * For example, speed rating 2 and power rating 3 give maxRpm 8000 and power 110.
     */
    public Meter(int speedRating, int powerRating, int weight, int grip) {
        this.maxRpm = 7000 + speedRating * 500;
        this.power = 80 + powerRating * 10;
        this.weight = weight;
        this.grip = grip;
        this.reset();
    }

    public Meter() {
    }

    public void setCar(int carType) {
        this.maxRpm = 7000 + LockMenu.speedRatings[carType] * 500 + this.turbo * 700;
        this.power = 80 + LockMenu.powerRatings[carType] * 10 + this.engine * 6;
        // chassis must stay below 25, or weight reaches 0 and computeForce divides by zero.
        this.weight = 1000 - this.chassis * 40;
        this.grip = LockMenu.handlingRatings[carType] + this.tyres;
        this.reset();
    }

    public void reset() {
        this.force = 0;
        this.rpm = 4000;
        this.gear = 0;
    }

    public int computeForce() {
        // Dividing before multiplying by power truncates. For example, rpm 4000, gear 0,
        // weight 1000 and power 80 give 9000*3/5000 = 5, then 5*80*20 = 8000, and 8000 >> 8 =
        // 31.
        this.force = (5000 + this.rpm) * gearRatios[this.gear] / (5 * this.weight) * this.power;
        this.force *= 20;
        // The force is still stored when braking, but the method returns 0.
        return !this.braking ? this.force >> 8 : 0;
    }

    public void update(int amount, int speed) {
        this.force = amount;
        // The raw amount is stored before this cap of 1000 per remaining gear.
        if (amount > 1000 * (4 - this.gear)) {
            amount = 1000 * (4 - this.gear);
        }

        this.rpm += amount;
        if (this.gear == 4) {
            this.rpm = this.maxRpm;
        } else {
            if (this.rpm > this.maxRpm) {
                this.rpm = this.maxRpm;
            }

            // Rising a gear needs rpm at maxRpm and restarts at half. Falling needs
            // braking and speed under the previous threshold. gear never passes 4.
            if (speed > shiftSpeeds[this.gear] && this.rpm == this.maxRpm) {
                ++this.gear;
                this.rpm = this.maxRpm / 2;
            } else if (this.gear > 0 && speed < shiftSpeeds[this.gear - 1] && this.braking) {
                --this.gear;
                this.rpm = this.maxRpm - 500;
            }

            // For example, rpm 4000 and maxRpm 8000 give 15*110/31 = 53. A full meter reads
            // 110.
            this.revPercent = (this.rpm >> 8) * 110 / (this.maxRpm >> 8);
        }

    }
}
