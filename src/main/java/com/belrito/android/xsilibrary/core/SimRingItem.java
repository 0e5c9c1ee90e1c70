package com.belrito.android.xsilibrary.core;

/**
 * One sim ring target, with whether answering through it needs confirmation. Address starts null
 * and the flag starts false.
 */
public final class SimRingItem implements Cloneable {

    /**
     * The address.
     */
    private String address;

    /**
     * The answer confirmation required.
     */
    private boolean answerConfirmationRequired;

    /**
     * Get address
     *
     * @return address
     */
    public String getAddress() {
        return address;
    }

    /**
     * Set address
     *
     * @param address address
     */
    public void setAddress(final String address) {
        this.address = address;
    }

    /**
     * Get answer confirmation required status
     *
     * @return answer confirmation required status
     */
    public boolean getAnswerConfirmationRequired() {
        return answerConfirmationRequired;
    }

    /**
     * Set answer confirmation required status
     *
     * @param isAnswerConfirmationRequired answer confirmation required status
     */
    public void setAnswerConfirmationRequired(final boolean isAnswerConfirmationRequired) {
        this.answerConfirmationRequired = isAnswerConfirmationRequired;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy. The fields are a String and a boolean, so setter calls on the original
        // leave the copy unchanged.
        return super.clone();
    }


}
