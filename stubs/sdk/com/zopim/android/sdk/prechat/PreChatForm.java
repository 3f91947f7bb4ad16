// Stand-in for the Zopim chat SDK (com.zopim.android.sdk), which no registry serves.
// Here it only records which pre-chat fields are required or optional, so the stand-in chat
// screen can list them.
package com.zopim.android.sdk.prechat;

public class PreChatForm {

    public enum Field {
        REQUIRED,
        OPTIONAL
    }

    private final Field name;
    private final Field email;
    private final Field phoneNumber;
    private final Field message;

    private PreChatForm(Builder builder) {
        this.name = builder.name;
        this.email = builder.email;
        this.phoneNumber = builder.phoneNumber;
        this.message = builder.message;
    }

    public Field getName() {
        return name;
    }

    public Field getEmail() {
        return email;
    }

    public Field getPhoneNumber() {
        return phoneNumber;
    }

    public Field getMessage() {
        return message;
    }

    public static class Builder {
        private Field name;
        private Field email;
        private Field phoneNumber;
        private Field message;

        public Builder name(Field field) {
            this.name = field;
            return this;
        }

        public Builder email(Field field) {
            this.email = field;
            return this;
        }

        public Builder phoneNumber(Field field) {
            this.phoneNumber = field;
            return this;
        }

        public Builder message(Field field) {
            this.message = field;
            return this;
        }

        public PreChatForm build() {
            return new PreChatForm(this);
        }
    }
}
