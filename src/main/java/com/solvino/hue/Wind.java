/*
 * Holds one wind reading, a direction string and whole-number speeds in mph and km/h; XMLParser
 * builds one per day and one per time slot through the empty constructor and the setters.
 */
package com.solvino.hue;

public class Wind {
    String direction;
    int mph;
    int kmph;

    // empty boilerplate constructor
    public Wind() {
    }

    public Wind(String direction, int mph, int kmph) {
        this.direction = direction;
        this.mph = mph;
        this.kmph = kmph;
    }

    // setters
    void setDirection(String direction) {
        this.direction = direction;
    }

    void setMph(int mph) {
        this.mph = mph;
    }

    void setKmph(int kmph) {
        this.kmph = kmph;
    }

    // getters
    String getDirection() {
        return direction;
    }

    int getMph() {
        return mph;
    }

    int getKmph() {
        return kmph;
    }
}
