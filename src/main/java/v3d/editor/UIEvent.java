package v3d.editor;

/** Event and properties from the UI **/
class UIEvent
{
    int event;
    String buttonText;
    UIEvent(String text, int e) {
        event = e;
        buttonText = text;
    }
    String getText() {
        return buttonText;
    }

    int getEvent() {
        return event;
    }

}
