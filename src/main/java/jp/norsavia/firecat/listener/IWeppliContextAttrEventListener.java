package jp.norsavia.firecat.listener;

import java.util.EventListener;

/**
* WeppliContextの属性の変更を取り扱うリスナーインタフェース
*/
public interface IWeppliContextAttrEventListener extends EventListener {

        /**
         * WeppliContextに属性が追加された時の呼び出し。
         * @param sce WeppliContextイベント
         */
        public void weppliContextAttrAdded(WeppliContextAttrEvent sce);

        /**
         * WeppliContextの属性が置き換えられた時の呼び出し。
         * @param sce WeppliContextイベント
         */
        public void weppliContextAttrReplaced(WeppliContextAttrEvent sce);

        /**
         * WeppliContextから属性が削除された時の呼び出し。
         * @param sce WeppliContextイベント
         */
        public void weppliContextAttrRemoved(WeppliContextAttrEvent sce);
}
