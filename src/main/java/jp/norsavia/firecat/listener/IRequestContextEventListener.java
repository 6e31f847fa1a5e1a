package jp.norsavia.firecat.listener;

import java.util.EventListener;

/** リクエストの作成・破棄を取扱うリスナーインタフェース */
public interface IRequestContextEventListener extends EventListener {

        /**
         * リクエストが作成された時に呼び出される。<BR>
         * @param rce リクエストイベント
         */
        public void requestContextCreated(RequestContextEvent rce);

        /**
         * リクエストが破棄される時に呼び出される。
         * @param rce リクエストイベント
         */
        public void requestContextDestroyed(RequestContextEvent rce);

}
