package jp.norsavia.firecat.listener;

import java.util.EventListener;

/**
* リクエストの属性の変更を取り扱うリスナーインタフェース
*/
public interface IRequestContextAttrEventListener extends EventListener {

        /**
         * リクエストに属性が追加された時の呼び出し。
         * @param rce リクエストコンテキストイベント
         */
        public void requestContextAttrAdded(RequestContextAttrEvent rce);

        /**
         * リクエストの属性が置き換えられた時の呼び出し。
         * @param rce リクエストコンテキストイベント
         */
        public void requestContextAttrReplaced(RequestContextAttrEvent rce);

        /**
         * リクエストから属性が削除された時の呼び出し。
         * @param rce リクエストコンテキストイベント
         */
        public void requestContextAttrRemoved(RequestContextAttrEvent rce);
}
