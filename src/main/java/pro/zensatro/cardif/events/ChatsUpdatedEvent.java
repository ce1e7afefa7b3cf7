/*
 * A marker event with no fields, so its type alone carries the signal.
 */
package pro.zensatro.cardif.events;

public class ChatsUpdatedEvent {
    public ChatsUpdatedEvent() {

    }
}
