/*
 * Common contract for the signature engines: a request, the card PIN and a card manager go in, and
 * a wrapped signature result comes out.
 */
package com.seltarix.client.signengine;

import com.seltarix.client.dtos.CompleteSign;
import com.seltarix.client.dtos.FunctionResultWithData;
import com.seltarix.client.dtos.SignParameter;

public interface ISignEngine {
    public FunctionResultWithData<CompleteSign> sign(SignParameter signParameter, String pin, SmartCardManager smartCardManager);
}
