package pro.zensatro.cardif.fragments.program;

/**
 * Posted on the EventBus by ProgramListFragment.update() and carries no data.
 */
public class SpeechesUpdatedEvent {
    // this class is empty of the definition and specification of the event's specific behavior,
    // what really matters in this instance is the fact the event takes place.
}
