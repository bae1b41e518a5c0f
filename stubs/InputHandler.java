/**
 * Stand-in for the SMS billing service that activates the game. It sends no message: poll()
 * never reports a sent message, so payStep only changes through the "pay_pl" record
 * (record 1 = boolean registered, byte payStep) and the activation check stays in force.
 */
final class InputHandler {
    // Payment step 0..4: 0 nothing sent, 1-2 messages sent, 3 activated, 4 registered.
    static byte payStep;

    InputHandler() {
    }

    // 0 would mean "a message was sent"; the stand-in never sends one.
    byte poll() {
        return 1;
    }
}
