// Stand-in for the maker's HTTP library (com.sysaren.linkme.lib.net), which is not in the tree.
package com.sysaren.linkme.lib.net;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One HTTP call on okhttp. exec() builds headers and parameters, sends the request asynchronously
 * and hands the status and the Gson-parsed body to the callback. Public fields annotated with
 * {@link RequestParameter} are sent as parameters.
 */
public abstract class BaseOkHttpRequest<T> {

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson GSON = new Gson();

    private final Class<T> clazz;
    private final IRequestCallBack<T> callback;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final List<String[]> queryParams = new ArrayList<>();
    private final List<String[]> formParams = new ArrayList<>();
    private volatile Call call;
    private volatile boolean canceled;

    public BaseOkHttpRequest(Class<T> clazz, IRequestCallBack<T> callback) {
        this.clazz = clazz;
        this.callback = callback;
    }

    protected abstract String getReqUrl();

    /**
     * "GET" or "POST".
     */
    protected String getReqMethod() {
        return "POST";
    }

    protected int getConnectTimeout() {
        return 15000;
    }

    protected int getSocketTimeout() {
        return 15000;
    }

    /**
     * Hook for default headers; subclasses call super and then addHeads.
     */
    protected void setDefaultReqHeader() {
    }

    /**
     * Collects the annotated public fields of the class hierarchy; subclasses call super and may
     * add more with addField.
     */
    protected void buildReqHeaderAndParams() {
        boolean get = isGet();
        for (Class<?> c = getClass(); c != null && c != BaseOkHttpRequest.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                RequestParameter p = field.getAnnotation(RequestParameter.class);
                int mod = field.getModifiers();
                if (p == null || !Modifier.isPublic(mod) || Modifier.isStatic(mod)) {
                    continue;
                }
                Object value;
                try {
                    // the declaring class may be package-private
                    field.setAccessible(true);
                    value = field.get(this);
                } catch (Exception e) {
                    throw new IllegalStateException("cannot read " + field, e);
                }
                if (value == null) {
                    continue;
                }
                String name = p.name().isEmpty() ? field.getName() : p.name();
                String[] pair = {name, String.valueOf(value)};
                if (get || p.method() == RequestParameter.METHOD.GET) {
                    queryParams.add(pair);
                } else {
                    formParams.add(pair);
                }
            }
        }
    }

    /**
     * Adds headers; null names or values are skipped.
     */
    protected void addHeads(Map<String, String> heads) {
        if (heads == null) {
            return;
        }
        for (Map.Entry<String, String> e : heads.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                headers.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Adds a parameter: to the query for GET, to the form body for POST. Null values are skipped.
     */
    protected void addField(String name, String value) {
        if (name == null || value == null) {
            return;
        }
        (isGet() ? queryParams : formParams).add(new String[] {name, value});
    }

    /**
     * Sends the request. Errors while building it are reported to the callback at once.
     * Does nothing after cancel().
     */
    public void exec() {
        if (canceled) {
            return;
        }
        headers.clear();
        queryParams.clear();
        formParams.clear();
        String url = null;
        Request request;
        try {
            url = getReqUrl();
            setDefaultReqHeader();
            buildReqHeaderAndParams();
            request = buildRequest(url);
        } catch (RuntimeException e) {
            deliver(new BaseStatus(false, -1, e, url), null);
            return;
        }
        final String tag = request.url().toString();
        OkHttpClient client = CLIENT.newBuilder()
                .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(getSocketTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(getSocketTimeout(), TimeUnit.MILLISECONDS)
                .build();
        Call c = client.newCall(request);
        call = c;
        c.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(new BaseStatus(false, -1, e, tag), null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                handleResponse(response, tag);
            }
        });
    }

    /**
     * Cancels the running call; the callback is not called afterwards.
     */
    public void cancel() {
        canceled = true;
        Call c = call;
        if (c != null) {
            c.cancel();
        }
    }

    private boolean isGet() {
        return "GET".equalsIgnoreCase(getReqMethod());
    }

    private Request buildRequest(String url) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null) {
            throw new IllegalArgumentException("bad url: " + url);
        }
        HttpUrl.Builder urlBuilder = parsed.newBuilder();
        for (String[] p : queryParams) {
            urlBuilder.addQueryParameter(p[0], p[1]);
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build());
        for (Map.Entry<String, String> e : headers.entrySet()) {
            builder.header(e.getKey(), e.getValue());
        }
        if (isGet()) {
            builder.get();
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (String[] p : formParams) {
                form.add(p[0], p[1]);
            }
            builder.post(form.build());
        }
        return builder.build();
    }

    private void handleResponse(Response response, String tag) {
        int code = response.code();
        Throwable error = response.isSuccessful() ? null : new IOException("HTTP " + code);
        T parsed = null;
        try (ResponseBody body = response.body()) {
            String text = body == null ? null : body.string();
            parsed = parse(text);
        } catch (Exception e) {
            if (error == null) {
                error = e;
            }
        }
        deliver(new BaseStatus(error == null, code, error, tag), parsed);
    }

    @SuppressWarnings("unchecked")
    private T parse(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        if (clazz == String.class) {
            return (T) text;
        }
        return GSON.fromJson(text, clazz);
    }

    private void deliver(BaseStatus status, T response) {
        if (!canceled && callback != null) {
            callback.onResponse(status, response);
        }
    }
}
