/**
 * Normal-attack rules of the battle.
 */
final class DamageFormula {

    /**
     * Attack less half the defence, then 5 % more or less per level the attacker is above or
     * below the defender; at least 1. calculate(20, 10, 6, 4) gives 15 * 22 / 20 = 16.
     */
    static short calculate(short atk, short def, short atkLevel, short defLevel) {
        int damage = atk - def / 2;
        if (damage < 1) {
            damage = 1;
        }
        damage = damage * (20 + atkLevel - defLevel) / 20;
        if (damage < 1) {
            damage = 1;
        }
        return (short) damage;
    }
}
