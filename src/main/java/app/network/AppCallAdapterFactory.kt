/*
 * Lets Retrofit accept service methods declared to return Call<T>. For such a type the factory
 * reports T as the body type and returns the call unchanged. Any other return type gets null, so
 * Retrofit asks its next factory.
 */
package app.network

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Adapts service methods that return retrofit2.Call, handing the call on as it is.
 */
class AppCallAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // A raw Call with no type argument is refused here too, because getParameterUpperBound
        // needs a parameterized type.
        if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType) {
            return null
        }
        val responseType = getParameterUpperBound(0, returnType)
        return object : CallAdapter<Any, Call<Any>> {
            override fun responseType(): Type = responseType

            override fun adapt(call: Call<Any>): Call<Any> = call
        }
    }
}
