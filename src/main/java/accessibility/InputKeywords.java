package accessibility;

import java.util.List;

public final class InputKeywords {
    // Lower-case class-name fragments of text input widgets
    // Every entry is lower-case, so input must be lower-cased before matching against it.
    private static final List<String> editClassNames = List.of("edittext", "textinputlayout", "textinputedittext", "autocompletete", "searchview", "textfield");

    // Lower-case words that hint a view takes text input
    private static final List<String> hintWords = List.of("input", "edit", "field", "text_field", "textfield", "search", "username", "password", "email", "phone", "otp", "code", "pin", "number", "amount");

    /**
     * Each getter returns the same list instance on every call.
     */
    public static final List<String> getEditClassNames() {
        return editClassNames;
    }

    public static final List<String> getHintWords() {
        return hintWords;
    }
}
