// Stand-in for the host platform: the event before a toolbar item click.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {
    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey, operationKey);
    }
}
