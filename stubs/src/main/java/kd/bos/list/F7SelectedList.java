/* Stand-in for the host platform: the list of picked items beside an F7 grid. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;

public class F7SelectedList extends Control {
    private final List<Consumer<RemoveEvent>> removeListeners = new ArrayList<>();
    private final List<Consumer<EventObject>> removeAllListeners = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private List<ValueTextItem> items() {
        return (List<ValueTextItem>) state().computeIfAbsent("items", k -> new ArrayList<ValueTextItem>());
    }

    public void addItems(List<ValueTextItem> items) {
        items().addAll(items);
    }

    public void removeAllItems() {
        items().clear();
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener::remove);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveAllListener listener) {
        removeAllListeners.add(listener::removeAll);
    }

    /** The user removed an item (by its value) or all of them. */
    public void remove(String value) {
        items().removeIf(i -> i.getValue().equals(value));
        RemoveEvent e = new RemoveEvent(this, value);
        removeListeners.forEach(l -> l.accept(e));
    }

    public void removeAll() {
        removeAllItems();
        EventObject e = new EventObject(this);
        removeAllListeners.forEach(l -> l.accept(e));
    }

    /** Hears one item's removal. */
    public interface F7SelectedListRemoveListener {
        void remove(RemoveEvent event);
    }

    /** Hears the removal of all items. */
    public interface F7SelectedListRemoveAllListener {
        void removeAll(EventObject event);
    }

    /** One item's removal. */
    public static class RemoveEvent extends EventObject {
        private static final long serialVersionUID = 1L;
        private final Object param;

        public RemoveEvent(Object source, Object param) {
            super(source);
            this.param = param;
        }

        public Object getParam() {
            return param;
        }
    }
}
