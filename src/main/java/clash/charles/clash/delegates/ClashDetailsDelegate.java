/*
 * Three no-argument callbacks that an implementer receives while a message is being sent, once it
 * has been sent, and on error.
 */
package clash.charles.clash.delegates;

public interface ClashDetailsDelegate {
    void messageSent();
    void sendingMessage();
    void messageError();
}
