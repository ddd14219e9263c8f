/*
 * Builds, as one Java string, a browser script that measures page-load timing, JavaScript errors
 * and XMLHttpRequest traffic in a page and passes each result as a JSON string to a bridge object
 * named ixrezaJsBridge. The script sets itself up at most once per window. It reads report
 * thresholds from the bridge and hooks window and document events, requestAnimationFrame and the
 * XMLHttpRequest prototype. Shared state lives in a runtime object stored on the window. Page data
 * goes out once, after load or on the first unload-type event; errors are flushed every ten
 * seconds and on unload; each request is reported when it completes.
 */
package com.ixreza.agent.android.webview;

public class JS {
    /**
     * Apart from timeOut, every call returns the same text.
     */
    public static String getJs(String timeOut){
        StringBuilder sb = new StringBuilder();
        // The leading "!" turns the function into an expression so it can be invoked at once; e
        // receives the window and t receives timeOut.
        sb.append("!function(e,t){");
        // Serializer used as B.stringify. A Date becomes its getTime number. Function-valued
        // object properties are skipped, and undefined becomes the string "undefined". For
        // example, {a:[1,"x"],f:function(){}} yields {"a":[1,"x"]}.
        sb.append("function r(e){switch(typeof e){case\"object\":if(!e)return\"null\";if(e instanceof Array){for(var t=\"[\",n=0;n<e.length;n++)t+=(n>0?\",\":\"\")+r(e[n]);return t+\"]\"}if(e instanceof Date)return e.getTime().toString();t=\"{\",n=0;for(var i in e)if(\"function\"!=typeof e[i]){var a=r(e[i]);t+=(n>0?\",\":\"\")+r(i)+\":\"+a,n++}return t+\"}\";case\"string\":return'\"'+e.replace(/([\\\"\\\\])/g,\"\\\\$1\").replace(/\\r/g,\"\\\\r\").replace(/\\n/g,\"\\\\n\")+'\"';case\"number\":return e.toString();case\"boolean\":return e?\"true\":\"false\";case\"function\":return r(e.toString());case\"undefined\":default:return'\"undefined\"'}}");
        sb.append("function n(){return Date.now?Date.now():(new Date).valueOf()}");
        // Estimates first paint in ms after navigationStart. It starts at domLoading and raises
        // the value to the latest responseEnd of head stylesheets and of head scripts that are
        // neither defer nor async. Only single-entry matches count. With navigationStart 1000,
        // domLoading 1200 and a script ending at 350, the result is 1350 - 1000 = 350, cached in
        // J.firstPaint.
        sb.append("function i(){var e=0;if(J.firstPaint)e=J.firstPaint;else if(q){var t=q.timing;e=t.domLoading,q.getEntriesByName&&B.each(b.querySelectorAll(\"head>link, head>script\"),function(r){var n;if(\"LINK\"==r.tagName?n=r.href:\"SCRIPT\"!=r.tagName||r.defer||r.async||(n=r.src),n){var i=q.getEntriesByName(n);if(1==i.length){var a=i[0].responseEnd+t.navigationStart;a>e&&(e=a)}}}),e-=t.navigationStart,J.firstPaint=Math.round(e)}return e}");
        // True only when the element's computed display is "none".
        sb.append("function a(t){var r=\"none\";if(e.getComputedStyle){var n=t.ownerDocument.defaultView;n&&n.opener||(n=e),r=n.getComputedStyle(t).display}else t.currentStyle&&(r=t.currentStyle.display);return r&&\"none\"==r}");
        // Element top relative to the document: viewport top plus vertical scroll, minus the
        // border offset.
        sb.append("function s(t){var r;if(void 0!==t.getBoundingClientRect){r=t.getBoundingClientRect();var n=e.pageYOffset;return r.top+(0===n?0:n||b.scrollTop||0)-(b.clientTop||0)}}");
        // First-screen time, cached in J.fs. It starts from first paint and raises it to the
        // latest responseEnd of visible images whose top lies above the viewport height and whose
        // fetch began by the cutoff t.
        sb.append("function o(t){if(J.fs)return J.fs;J.firstPaint||i();var r=J.firstPaint,n=document.createElement(\"img\");if(!n.getBoundingClientRect)return r;if(q&&q.getEntriesByName){var o=e.innerHeight,d=[];B.each(b.querySelectorAll(\"img\"),function(e){!a(e)&&\"\"!=e.src&&s(e)<o&&d.push(e.src)}),B.each(d,function(e){var n=q.getEntriesByName(e);if(n.length){var i=n[0].responseEnd;n[0].fetchStart<=t&&i>r&&(r=i)}})}return J.fs=Math.round(r),r}");
        sb.append("function d(){return q.timing&&q.timing.navigationStart||J.st}");
        // The for-in header runs B.each once through the comma operator, then walks the grouped
        // map. Errors with the same message, line, column and module share one record whose fifth
        // slot counts repeats. Fields are reordered so the capture timestamp moves to the end.
        sb.append("function c(e){var t=[],r={};for(var n in B.each(e,function(e){var t=g(e[1],e[2],e[3],e[6]);r[t]?r[t][4]+=1:r[t]=[e[1],e[2],e[3],e[4]==b.URL?\"#\":e[4],1,e[5],e[6],e[7],e[8],e[0]]}),r)t.push(r[n]);return t}");
        // Called with this bound to _. It sends each grouped error as its own errorData message
        // tagged with the page-view id, then empties the list.
        sb.append("function u(){if(this.errors.length){var e=c(this.errors),t=this;try{ixrezaJsBridge.log(\"after dom error:\"+(e?B.stringify(e):\"\")),B.each(e,function(e){var t={pvid:T,url:b.URL,msg:e[0],line:e[1],col:e[2],file:e[3],num:e[4],stack:e[5],flag:e[7],name:e[8],time:e[9]};ixrezaJsBridge.errorData(t?B.stringify(t):\"\")})}catch(e){ixrezaJsBridge.log(e)}t.errors=[]}}");
        sb.append("function f(){ixrezaJsBridge.log(\"DOMContentLoaded\"),_.initEndTime()}");
        sb.append("function l(){\"complete\"===b.readyState&&_.initEndTime()}");
        // Returns early once load_time is set, so page data is sent at most once. Code 9, from the
        // unload path, sends synchronously. Otherwise the send is deferred by a zero timeout so
        // the load handler returns first.
        sb.append("function p(e){function t(){_.send()}return ixrezaJsBridge.log(\"submitData, sync=\"+e),!!J.load_time||(_.initEndTime(),J.load_time=n(),void(9===e?t():setTimeout(t,0)))}");
        // Only the first unload-type event sends page data, and k tells send to leave errors out
        // of it. The error flush runs on every such event.
        sb.append("function m(){D||(k=!0,ixrezaJsBridge.log(\"sync flushData\"),p(9)),B.bind(u,_)(),D=1}");
        // Grouping key built by plain concatenation, e.g. ("x",1,2,null) gives "x12null".
        sb.append("function g(e,t,r,n){return String(e)+String(t)+String(r)+String(n)}");
        // Builds [time, message, line, column, file, stack, module, flag, name, ms since
        // navigation start]. Events with no file name, or with "unknown" as both message and file,
        // are dropped. Flag 1 marks only the page's first error. A string argument or non-event
        // object pushes just the timestamp.
        sb.append("function h(t){ixrezaJsBridge.log(\"js error:\"+t.message);var r=arguments,i=\"unknown\",a=[n()];if(0!=r.length){if(\"string\"==typeof t);else if(t instanceof Event||e.ErrorEvent&&t instanceof ErrorEvent){if(a[1]=t.message||(t.error&&t.error.constructor.name)+(t.error&&t.error.message)||\"\",a[2]=t.lineno?t.lineno:0,a[3]=t.colno?t.colno:0,a[4]=t.filename||t.error&&t.error.fileName||t.target&&t.target.baseURI||\"\",!a[4])return;a[4]==b.URL&&(a[4]=\"#\"),t.error?(a[5]=t.error.stack,a[6]=t.error.moduleName):(a[5]=null,a[6]=null);var s=g(a[1],a[2],a[3],a[6]);if(a[7]=0,R||(a[7]=1,R=!0),C[s]=!0,a[1]===i&&a[4]===i)return;t.error?a[8]=t.error.name:a[8]=null,a[9]=n()-d()}_.errors.push(a)}}");
        // Random UUID. e(n) returns n random bits, joining two draws above 30 bits; t left-pads
        // hex by doubling a "0" string. For 0x1f at width 4: n=2, i becomes "00", then bit 1
        // prepends it, giving "001f". The OR masks force the version digit 4 and a variant digit
        // from 8 to b.
        sb.append("function y(){function e(e){return e<0?NaN:e<=30?0|Math.random()*(1<<e):e<=53?(0|Math.random()*(1<<30))+(0|Math.random()*(1<<e-30))*(1<<30):NaN}function t(e,t){for(var r=e.toString(16),n=t-r.length,i=\"0\";n>0;n>>>=1,i+=i)1&n&&(r=i+r);return r}return t(e(32),8)+\"-\"+t(e(16),4)+\"-\"+t(16384|e(12),4)+\"-\"+t(32768|e(14),4)+\"-\"+t(e(48),12)}");
        sb.append("function w(){var e;return e=window.performance&&window.performance.now?window.performance.now():n(),e}");
        // Payload size: string length, ArrayBuffer byteLength, Blob size, any other length, else
        // 0.
        sb.append("function v(e){return\"string\"==typeof e?e.length:window.ArrayBuffer&&e instanceof ArrayBuffer?e.byteLength:window.Blob&&e instanceof Blob?e.size:e&&e.length?e.length:0}");
        // Wraps open. It appends "#" plus a fresh UUID to the URL so the request's resource timing
        // entry can be found later, and keeps the original URL, method and start time in _runtime.
        sb.append("function S(e){return function(){var t=y(),r=arguments[1]+\"#\"+t,n=\"#\"+t;this._runtime={extra:n,method:arguments[0],url:arguments[1],start:w()},arguments[1]=r;try{return e.apply(this,arguments)}catch(t){return Function.prototype.apply.call(e,this,arguments)}}}");
        // Reports one finished request. e is total time, fb time to first byte, d download time
        // and cb the page's callback time. Network phases come from the xmlhttprequest resource
        // entry whose name contains the UUID marker. Headers are cut to 2000 characters. p carries
        // the timeOut string. Clearing _runtime makes later calls for the same request do nothing.
        sb.append("function E(r){return function(){function n(){var r,n,i,a=d._runtime;if(a){if(a.endAll=w(),a.s=d.status,\"\"===d.responseType||\"text\"===d.responseType)a.res=v(d.responseText);else if(d.response)a.res=v(d.response);else try{a.res=v(d.responseText)}catch(e){a.res=0}if(n=e.performance&&e.performance.timing?e.performance.timing.loadEventEnd:J.load_time,window.performance&&window.performance.getEntriesByType){var s=window.performance.getEntriesByType(\"resource\");if(s.length)for(var o=0;o<s.length;o++)if(i=new RegExp(a.extra),\"xmlhttprequest\"===s[o].initiatorType&&i.test(s[o].name))var u=s[o]}r={u:a.url,m:a.method,st:a.s,s:a.start,req:a.req,res:a.res,e:a.endAll-a.start,fb:a.fb?a.fb-a.start:0,d:a.fb?a.end-a.fb:0,cb:c||0,a:a.param,oe:0===n?1:a.start-n?0:1,ds:window.performance&&window.performance.now&&u?u.domainLookupStart:0,de:window.performance&&window.performance.now&&u?u.domainLookupEnd:0,cs:window.performance&&window.performance.now&&u?u.connectStart:0,ce:window.performance&&window.performance.now&&u?u.connectEnd:0,ssl:window.performance&&window.performance.now&&u?u.secureConnectionStart:0},d.getAllResponseHeaders&&(r.h=(d.getAllResponseHeaders()||\"\").substring(0,2e3)),ixrezaJsBridge.xhrData(r?B.stringify({i:T,p:t,u:r.u,m:r.m,st:r.st,s:r.s,req:r.req,res:r.res,e:r.e,fb:r.fb,d:r.d,cb:r.cb,h:r.h,a:\"\",oe:r.oe,ds:r.ds,de:r.de,cs:r.cs,ce:r.ce,ssl:r.ssl}):\"\"),d._runtime=null}}");
        // First-byte and end times keep their earliest value; reporting happens at readyState 4.
        sb.append("function i(){2===d.readyState&&d._runtime&&(d._runtime.fb=d._runtime.fb||w()),4===d.readyState&&d._runtime&&(d._runtime.end=d._runtime.end||w()),4===d.readyState&&n(0)}");
        // The handler's duration is stored in c before i() runs, because i reports at readyState 4
        // and reads c. Exceptions from the page's handler are swallowed.
        sb.append("function a(e){return function(){var t,r;2===d.readyState&&d._runtime&&(d._runtime.fb=d._runtime.fb||w()),4===d.readyState&&d._runtime&&(d._runtime.end=t=w(),d._runtime.readyState=4);try{r=e&&e.apply(this,arguments)}catch(e){}return 4===d.readyState&&(c=w()-t),i(),r}}");
        sb.append("function s(e){var t=\"\";return t=e.toString?e.toString():\"\",t.substring(0,2e3)}");
        // start is reset at send time. When no onreadystatechange exists yet, wrap returns false,
        // so a listener is added and the wrap is retried after a zero timeout for handlers set
        // after send.
        sb.append("var o=arguments;if(!this._ignore){this._runtime.start=w(),this._runtime.req=o[0]?v(o[0]):0,this._runtime.param=o[0]?s(o[0]):\"\";var d=this,c=0,u=B.wrap(!1,this,\"onreadystatechange\",a);u||B.sh(this,\"readystatechange\",i,!1),u||setTimeout(function(){B.wrap(!1,d,\"onreadystatechange\",a)},0)}try{return r.apply(this,o)}catch(e){return Function.prototype.apply.call(r,this,o)}}}");
        // Stops the whole script when the bridge lacks pageData or xhrData.
        sb.append("try{if(!window.ixrezaJsBridge||!window.ixrezaJsBridge.pageData||!window.ixrezaJsBridge.xhrData)return}catch(e){}");
        // Returns false without changing anything when the property can't be read or is empty
        // (unless e forces it), is already wrapped, or the factory throws. Otherwise the original
        // is kept in _ky_wrap for unwrap.
        sb.append("var B={wrap:function(e,t,r,n,i){try{var a=t[r]}catch(t){if(ixrezaJsBridge.log(t),!e)return!1}if(!a&&!e)return!1;if(a&&a._ky_wrap)return!1;try{t[r]=n(a,i)}catch(e){return ixrezaJsBridge.log(e),!1}return t[r]._ky_wrap=[a],!0},");
        sb.append("unwrap:function(e,t){try{var r=e[t]._ky_wrap;r&&(e[t]=r[0])}catch(e){ixrezaJsBridge.log(e)}},");
        // Falsy items are skipped, and iteration stops when the callback returns a truthy value.
        sb.append("each:function(e,t){var r;if(e)for(r=0;r<e.length&&(!e[r]||!t(e[r],r,e));r+=1);},");
        // Falls back to attachEvent with the "on" prefix.
        sb.append("sh:function(e,t,r,n){return e.addEventListener?e.addEventListener(t,r,n):!!e.attachEvent&&e.attachEvent(\"on\"+t,r)},");
        sb.append("stringify:r,");
        sb.append("trim:String.prototype.trim?function(e){return null==e?\"\":String.prototype.trim.call(e)}:function(e){return null==e?\"\":e.toString().replace(/^\\\\s+/,\"\").replace(/\\\\s+$/,\"\")},");
        sb.append("extend:function(e,t){if(e&&t)for(var r in t)t.hasOwnProperty(r)&&(e[r]=t[r]);return e},");
        sb.append("bind:function(e,t){return function(){return e.apply(t,arguments)}}},");
        // ready becomes truthy only once load_time is set; end_time is written once.
        sb.append("_={ready:function(){return J.load_time},initEndTime:function(){J.end_time||(J.end_time=n())},");
        // Builds page timing. Each field is ms after navigationStart, or -1 when the timestamp is
        // 0; with navigationStart 1000 and responseEnd 1450, rspe is 450. Connect, DNS and
        // redirect pairs are kept only when their order holds. It also resets send's r to
        // navigationStart.
        sb.append("send:function(){function e(){function e(e){return ixrezaJsBridge.log(e+\" \u8c03\u8bd5 \"+(n[e]>0?n[e]-r:-1)),n[e]>0?n[e]-r:-1}var t={};if(q&&q.timing){var n=q.timing;r=n.navigationStart;var i=e(\"domainLookupStart\"),a=e(\"domainLookupEnd\"),s=e(\"redirectStart\"),o=e(\"redirectEnd\"),d=e(\"connectStart\"),c=e(\"connectEnd\");t={ns:r,url:b.URL,pvid:T,fs:e(\"fetchStart\"),reqs:e(\"requestStart\"),rsps:e(\"responseStart\"),rspe:e(\"responseEnd\"),dcles:e(\"domContentLoadedEventStart\"),dclee:e(\"domContentLoadedEventEnd\"),di:e(\"domInteractive\"),dc:e(\"domComplete\"),dl:e(\"domLoading\"),les:e(\"loadEventStart\"),lee:e(\"loadEventEnd\"),ues:e(\"unloadEventStart\"),uee:e(\"unloadEventEnd\"),cs:-1,ce:-1,dls:-1,dle:-1,rds:-1,rde:-1,scs:-1,flag:0},c-d>=0&&(t.cs=d,t.ce=c),a-i>=0&&(t.dls=i,t.dle=a),(o-s>=0||o>0)&&(t.rds=s,t.rde=o),-1==t.lee&&(t.ue=J.load_time-r),J.firstPaint&&(J.firstPaint=J.firstPaint-r),n.secureConnectionStart&&(t.scs=e(\"secureConnectionStart\"))}if(_.ct&&(t.ct=_.ct-r),q&&q.getEntriesByType){var u=q.getEntriesByType(\"navigation\");t.pfl=u.length&&u[0].encodedBodySize?u[0].encodedBodySize:0}return t}");
        // Resource list from J.ra plus all resource entries, with absent or negative times
        // reported as 0.
        sb.append("function t(e){function t(e){return o[e]>0?o[e]:0}var r=q;if(r&&r.getEntriesByType){var n=[],i=J.ra,a=r.getEntriesByType(\"resource\");a&&(i=i.concat(a));for(var s=0;s<i.length;s++){var o=i[s],d={st:t(\"startTime\"),rt:o.initiatorType,name:o.name,dr:t(\"duration\"),fs:t(\"fetchStart\"),dls:t(\"domainLookupStart\"),dle:t(\"domainLookupEnd\"),cs:t(\"connectStart\"),ce:t(\"connectEnd\"),scs:t(\"secureConnectionStart\"),reqs:t(\"requestStart\"),rsps:t(\"responseStart\"),rspe:t(\"responseEnd\"),ts:o.transferSize||0,ens:o.encodedBodySize||0,des:o.decodedBodySize||0};n.push(d)}return n}return null}");
        sb.append("if(this.sended)return ixrezaJsBridge.log(\"return false, sended = \"+this.sended),!1;if(!this.ready())return ixrezaJsBridge.log(\"return false,  this.ready() = \"+this.ready()),!1;");
        // Threshold bits: 1 load end, 2 first paint, 4 first screen, 8 DOMContentLoaded start.
        // Slow first paint plus slow load gives flag 3. Resource details are collected only when
        // some bit is set.
        sb.append("var r=J.st,n={};try{var a=e(),s=0;i()>=L.fp_threshold&&(s+=2),o(a.lee)>=L.fs_threshold&&(s+=4),a.dcles>=L.dcles_threshold&&(s+=8),a.lee>=L.lee_threshold&&(s+=1),s>0&&(n=t(a.les>0?a.les:J.load_time-r),a.flag=s);var d={firp:J.firstPaint,firs:J.fs,dr:a.lee};B.extend(a,d),ixrezaJsBridge.log(\"page: \"+B.stringify(a))}catch(e){ixrezaJsBridge.log(e)}");
        // Errors gathered so far go in ED, except on the unload path, where u sends them
        // separately.
        sb.append("var f={};f.RD=n||\"\";var l=[];if(a.jen=0,J){!k&&this.errors.length&&(l=c(this.errors),a.jen=l.length,ixrezaJsBridge.log(\"before dom error:\"+(l?B.stringify(l):\"\")),this.errors=[]),f.ED=l||\"\",a.header=\"\",f.PD=a||\"\";try{ixrezaJsBridge.pageData(f?B.stringify(f):\"\")}catch(e){}}");
        // After the page report, errors are flushed at once and then every 10 seconds.
        sb.append("var p=B.bind(u,this);return p(),setInterval(p,1e4),this.sended=!0,this.sa(1),!0},sa:function(e){this.ready()},errors:[],xhrs:[]};");
        // _ky_runtime prevents a second setup in the same window; an empty document URL ends
        // setup.
        sb.append("if(!e._ky_runtime&&\"undefined\"!=typeof ixrezaJsBridge){var b=document;if(\"\"==b.URL)return void ixrezaJsBridge.log(\"doc.URL is empty\");");
        // J holds the shared runtime state: script start time and extra resource entries. L holds
        // the four thresholds read from the bridge.
        sb.append("var J=e._ky_runtime={st:n(),ra:[]},L={fp_threshold:ixrezaJsBridge.fp(),fs_threshold:ixrezaJsBridge.fs(),dcles_threshold:ixrezaJsBridge.dcles(),lee_threshold:ixrezaJsBridge.lee()};ixrezaJsBridge.log(\"fp:\"+L.fp_threshold+\", fs:\"+L.fs_threshold+\", dcles:\"+L.dcles_threshold+\", lee:\"+L.lee_threshold),String.prototype.startsWith||(String.prototype.startsWith=function(e,t){return t=t||0,this.indexOf(e,t)===t});");
        // T is the page-view id. D and k track the unload send, R marks the first error, and C
        // stores error keys. Load sends asynchronously; beforeunload, pagehide and unload send
        // synchronously and flush errors.
        sb.append("for(var T=y(),q=e.performance?e.performance:e.Performance,D=null,k=!1,C={},R=!1,P=[[\"load\",function(){ixrezaJsBridge.log(\"load event begin.\"),p(),J&&(J.isLoad=!0)}],[\"beforeunload\",function(){ixrezaJsBridge.log(\"beforeunload event begin.\"),m()}],[\"pagehide\",function(){ixrezaJsBridge.log(\"pagehide event begin.\"),m()}],[\"unload\",function(){ixrezaJsBridge.log(\"unload event begin.\"),m()}]],x=0;x<P.length;x++)B.sh(e,P[x][0],P[x][1],!1);");
        sb.append("e.addEventListener?(ixrezaJsBridge.log(\"add error listener\"),B.sh(e,\"error\",h,!1)):ixrezaJsBridge.log(\"add error listener fail!\");");
        sb.append("var A=[[\"DOMContentLoaded\",f],[\"readystatechange\",l]];for(x=0;x<A.length;x++)B.sh(b,A[x][0],A[x][1],!1);");
        // The first animation frame records first paint, then the original requestAnimationFrame
        // is restored, so later frames pass straight through.
        sb.append("B.wrap(!1,e,\"requestAnimationFrame\",function(t){return function(){return J.firstPaint=n(),e.requestAnimationFrame=t,t.apply(this,arguments)}}),");
        // Wrapping the prototype covers every request object that doesn't override open or send.
        sb.append("e.XMLHttpRequest&&e.XMLHttpRequest.prototype&&(B.wrap(!1,e.XMLHttpRequest.prototype,\"open\",S),B.wrap(!1,e.XMLHttpRequest.prototype,\"send\",E)),");
        // getData sends an on-demand page snapshot with the given URL. It skips the sent-once and
        // ready checks and the thresholds.
        sb.append("window._ky_runtime&&(window._ky_runtime.getData=function(e){function t(){function t(e){return ixrezaJsBridge.log(e+\" \u8c03\u8bd5 \"+(n[e]>0?n[e]-startTime:-1)),n[e]>0?n[e]-startTime:-1}var r={};if(q&&q.timing){var n=q.timing;startTime=n.navigationStart;var i=t(\"domainLookupStart\"),a=t(\"domainLookupEnd\"),s=t(\"redirectStart\"),o=t(\"redirectEnd\"),d=t(\"connectStart\"),c=t(\"connectEnd\");r={ns:startTime,url:e||\"\",pvid:T,fs:t(\"fetchStart\"),reqs:t(\"requestStart\"),rsps:t(\"responseStart\"),rspe:t(\"responseEnd\"),dcles:t(\"domContentLoadedEventStart\"),dclee:t(\"domContentLoadedEventEnd\"),di:t(\"domInteractive\"),dc:t(\"domComplete\"),dl:t(\"domLoading\"),les:t(\"loadEventStart\"),lee:t(\"loadEventEnd\"),ues:t(\"unloadEventStart\"),uee:t(\"unloadEventEnd\"),cs:-1,ce:-1,dls:-1,dle:-1,rds:-1,rde:-1,scs:-1,flag:0},c-d>=0&&(r.cs=d,r.ce=c),a-i>=0&&(r.dls=i,r.dle=a),(o-s>=0||o>0)&&(r.rds=s,r.rde=o),0==r.lee&&(r.ue=J.load_time-startTime),J.firstPaint&&(J.firstPaint=J.firstPaint-startTime),n.secureConnectionStart&&(r.scs=t(\"secureConnectionStart\"))}if(_.ct&&(r.ct=_.ct-startTime),q&&q.getEntriesByType){var u=q.getEntriesByType(\"navigation\");r.pfl=u.length&&u[0].encodedBodySize?u[0].encodedBodySize:0}return r}");
        sb.append("function r(){function e(e){return s[e]>0?s[e]:0}var t=q;if(t&&t.getEntriesByType){var r=[],n=J.ra,i=t.getEntriesByType(\"resource\");i&&(n=n.concat(i));for(var a=0;a<n.length;a++){var s=n[a],o={st:e(\"startTime\"),rt:s.initiatorType,name:s.name,dr:e(\"duration\"),fs:e(\"fetchStart\"),dls:e(\"domainLookupStart\"),dle:e(\"domainLookupEnd\"),cs:e(\"connectStart\"),ce:e(\"connectEnd\"),scs:e(\"secureConnectionStart\"),reqs:e(\"requestStart\"),rsps:e(\"responseStart\"),rspe:e(\"responseEnd\"),ts:s.transferSize||0,ens:s.encodedBodySize||0,des:s.decodedBodySize||0};r.push(o)}return r}return null}");
        // The on-demand payload always includes the resource list and has no error section.
        sb.append("var n=t(),i=r();try{ixrezaJsBridge.pageData(B.stringify({PD:n,RD:i}))}catch(e){}})}");
        // Lets other code report a request already measured. Missing network phases default to 0,
        // and each record gets a fresh UUID instead of the page-view id.
        sb.append("window.ixreZaMobile={mobileAjxData:function(e){try{var r=e.ds?e.ds:0,n=e.de?e.de:0,i=e.cs?e.cs:0,a=e.ce?e.ce:0,s=e.ssl?e.ssl:0;ixrezaJsBridge.xhrData(e?B.stringify({i:y(),p:t,u:e.u,m:e.m,st:e.st,s:e.s,req:e.req,res:e.res,e:e.e,fb:e.fb,d:e.d,cb:e.cb,h:e.h,a:\"\",oe:e.oe,ds:r,de:n,cs:i,ce:a,ssl:s}):\"\")}catch(e){}}}}");
        sb.append("(window,'");
        // Inserted between single quotes without escaping, so the value must not contain a quote
        // or line break for the script to parse.
        sb.append(timeOut);
        sb.append("')");
        sb.append(";");
        return sb.toString();
    }

}
