package org.dalvevio.billing;

/**
 * Billing stand-in: the outcome of a billing call. Response 0 is success.
 */
public class IabResult {
	private final int m_iResponse;
	private final String m_sMessage;

	public IabResult(int p_iResponse, String p_sMessage) {
		m_iResponse = p_iResponse;
		m_sMessage = p_sMessage;
	}

	public int getResponse() { return m_iResponse; }
	public boolean isSuccess() { return m_iResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }
	@Override
	public String toString() { return "IabResult: " + m_sMessage + " (" + m_iResponse + ")"; }
}
