/**
 * Handles pay-client callbacks for request type 13 and writes the response into the LotteryScreen
 * it was built with; other request types are ignored. On status 0 it stores and parses the
 * response text, then reads the lottery result and message from the parsed data. If an offer is
 * present, it loads the buy and handsel amounts and puts the offer back at its first entry before
 * preparing and laying it out. Result codes 3, 4 or 5 then pick a result type for the current
 * index and switch to state 2. Any nonzero status switches to state 5.
 */
final class LotteryResultHandler extends PayClient {
   private LotteryScreen lotteryScreen;

   LotteryResultHandler(LotteryScreen lotteryScreen) {
      this.lotteryScreen = lotteryScreen;
   }

   public final void onPayResult(int requestType, int status, String response) {
      if(requestType == 13) {
         if(status == 0) {
            LotteryScreen.setResponseText(this.lotteryScreen, response);
            LotteryScreen.parseResponse(this.lotteryScreen);
            LotteryScreen.setLotteryResult(this.lotteryScreen, TextUtil.getString(LotteryScreen.getData(this.lotteryScreen), "lotteryResult"));
            LotteryScreen.setLotteryMessage(this.lotteryScreen, TextUtil.getStringOrEmpty(LotteryScreen.getData(this.lotteryScreen), "lotteryMsg"));
            if(LotteryScreen.hasPurchaseOffer(this.lotteryScreen)) {
               LotteryScreen.setNeedBuyAmount(this.lotteryScreen, TextUtil.getInt(LotteryScreen.getData(this.lotteryScreen), "needBuyAmount"));
               LotteryScreen.setHandselAmount(this.lotteryScreen, TextUtil.getInt(LotteryScreen.getData(this.lotteryScreen), "handselAmount"));
               // Index and scroll are both zeroed before prepareOffer and layoutOffer run, so each
               // new response starts the offer at position 0.
               LotteryScreen.setOfferIndex(this.lotteryScreen, 0);
               LotteryScreen.setOfferScroll(this.lotteryScreen, 0);
               LotteryScreen.prepareOffer(this.lotteryScreen);
               LotteryScreen.layoutOffer(this.lotteryScreen);
            }

            if(LotteryScreen.getResultCode(this.lotteryScreen) == 3 || LotteryScreen.getResultCode(this.lotteryScreen) == 4 || LotteryScreen.getResultCode(this.lotteryScreen) == 5) {
               LotteryScreen.setResultType(this.lotteryScreen, (byte)LotteryScreen.lookupResult(this.lotteryScreen, LotteryScreen.getCurrentIndex(this.lotteryScreen)));
               LotteryScreen.setState(this.lotteryScreen, (byte)2);
            }
         } else {
            LotteryScreen.setState(this.lotteryScreen, (byte)5);
         }

      }
   }
}
